// Stand-in for the support library's android.support.v7.app.AppCompatActivity (appcompat-v7),
// which no registry here serves: the framework's Activity does the work.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
