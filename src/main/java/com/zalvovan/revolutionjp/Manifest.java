package com.zalvovan.revolutionjp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The value is this package name followed by ".permission.C2D_MESSAGE".
         */
        public static final java.lang.String C2D_MESSAGE = "com.zalvovan.revolutionjp.permission.C2D_MESSAGE";
    }
}
