// Stand-in for the support library's MultiDexApplication (android.support.multidex): a thin class
// over the framework Application; no secondary dex files need loading here.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
