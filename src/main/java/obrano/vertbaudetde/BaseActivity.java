/*
 * Holds the download status codes shared by the app's activities: 0 error, 1 success, 2 no
 * connection.
 */
package obrano.vertbaudetde;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    public static int DOWNLOAD_ERROR = 0;
    public static int DOWNLOAD_SUCCES = 1;
    public static int NOCONNECTION_ERROR = 2;
}
