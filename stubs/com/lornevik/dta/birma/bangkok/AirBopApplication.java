// Stand-in for the AirBop push-service base application: a plain Application that registers
// with no push service.
package com.lornevik.dta.birma.bangkok;

import android.app.Application;

public class AirBopApplication extends Application {
}
