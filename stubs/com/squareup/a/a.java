// Stand-in for the shrunk Square library class that the application keeps a reference to; its
// static a is the shared, inactive instance.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
