/*
 * Thin Java wrapper over native functions in the PassClipJni library, which is loaded when the
 * class is first initialized. The static getters pass a Context to native code and return its
 * strings, and the instance methods seed and read a native random number generator, so initGenRand
 * is called before genRandInt32 to get a sequence fixed by the seed.
 */
package com.dralazo.passclip.local.Utilties;

import android.content.Context;

class PPRPassClipJni {

    static {
        // Runs on first use of any member; a missing library makes it throw UnsatisfiedLinkError.
        System.loadLibrary("PassClipJni");
    }

    private static native String genefix16FromJNI(final Context pContext);

    private static native String genefix32FromJNI(final Context pContext);

    private static native String secretkeypasslogicFromJNI(final Context pContext);

    private static native void initgenrandFromJNI(final long pnTime);

    private static native long genrandint32FromJNI();

    public static String getGenefix16(final Context context) {
        return genefix16FromJNI(context);
    }

    public static String getGenefix32(final Context context) {
        return genefix32FromJNI(context);
    }

    public static String getSecretKeyPasslogic(final Context context) {
        return secretkeypasslogicFromJNI(context);
    }

    /**
     * 乱数の初期化
     *
     * @param nTime 乱数の種子
     */
    public void initGenRand(final long nTime) {
        initgenrandFromJNI(nTime);
    }

    /**
     * 32 bit 精度整数の乱数生成
     *
     * @return 32 bit 精度整数(long型)の乱数
     */
    public long genRandInt32() {
        return genrandint32FromJNI();
    }
}
