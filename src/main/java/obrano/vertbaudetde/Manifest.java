/*
 * Names the app's custom permission strings as constants, in the layout of a generated Android
 * Manifest class.
 */
package obrano.vertbaudetde;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "obrano.vertbaudetde.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "obrano.vertbaudetde.permission.MAPS_RECEIVE";
    }
}
