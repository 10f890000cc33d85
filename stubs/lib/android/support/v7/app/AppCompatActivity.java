// Stand-in for the support library's AppCompatActivity (android.support.v7.app): a thin class
// over the framework Activity; the project uses only what Activity already offers.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
