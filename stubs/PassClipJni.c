/*
 * Stand-in for the missing native library PassClipJni (libPassClipJni.so).
 *
 * The product's library is not in the project. This file puts back the five JNI functions that
 * com.dralazo.passclip.local.Utilties.PPRPassClipJni declares, so the app can run under
 * Robolectric. The Maven build compiles it with gcc into target/native/libPassClipJni.so.
 *
 * - initgenrandFromJNI / genrandint32FromJNI: the MT19937 generator (init_genrand with a 32-bit
 *   seed, genrand_int32 as an unsigned 32-bit value), written from its definition.
 * - genefix16FromJNI / genefix32FromJNI, secretkeypasslogicFromJNI: STAND-IN VALUES made for this
 *   stand-in. They are not the product's keys; nothing was decoded or guessed.
 *
 * The Context argument of the key getters is not used.
 */
#include <jni.h>
#include <stdint.h>

/* STAND-IN VALUE: 16 characters (the IV of CryptoUtil's AES, and a salt in PassClipUtils). */
#define STANDIN_FIX16 "StandIn-IV-16ch!"

/* STAND-IN VALUE: 32 characters (an AES-256 key: AppKeyStore and the passlogic secret below). */
#define STANDIN_FIX32 "StandIn-Key-32-chars-not-product"

/*
 * STAND-IN VALUE: a 2048-bit RSA private key made for this stand-in, as the Base64 body of its
 * PKCS#8 DER form (one line, no PEM header), encrypted the way PassClipUtils.getDecryptedSecret
 * decrypts it: AES-256/CBC/PKCS5Padding, key = STANDIN_FIX32, IV = STANDIN_FIX16, Base64 (no
 * line breaks). Its public half is stubs/passlogic_public.pem. Made with:
 *   openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out priv.pem
 *   openssl pkey -in priv.pem -pubout -out stubs/passlogic_public.pem
 *   grep -v -- ----- priv.pem | tr -d '\n' \
 *     | openssl enc -aes-256-cbc -K <hex of STANDIN_FIX32> -iv <hex of STANDIN_FIX16> | base64 -w0
 */
static const char standin_secret_passlogic[] =
    "7rc3GNSJ4YCfP6CvufsFDmMt3RzVeLEAtkWf1/Z0QwvlGLvJCx8+AknqIQzQ+5bomFI+E4l/"
    "mpr8UF3n/QMZ/rYsERmxW3U2ZvcN9c7NwdigiF5ruSZqRYHsogIE+QeJnghkK5XQLBfFqCq9"
    "8/rx8oG8Vxx63aDwlR9TorbsxkFxyRIWSL5ttzJsOBS7fdRd/ndvysXmp5p8h7haRi9UE4Ui"
    "pn27WLu1io9KS2JR5G8phhOURe9AhrDL3K4XThp4UTqUxJQRDmadwJFMlupXFecbnd4pRzDy"
    "U/FeD0Ko8miv129Fb2QtIZJxMW6EGtPb7uq4QciRFpPv1ORSROsByGDXcSzASBhwpMSH/hV9"
    "NIGagMZFJR2iEogv3vX9hmShUk8dGkGkUbZltlFbn/7boWehYqbK8UtojoULDbAk6HKD6vNr"
    "yanjg9VkdwVs+qrvuHrEy2m2IqRPxfCo/E9K7p9zbV3oRfBo2QVvQuODBmop1gE/ihyg9LpX"
    "ydY+9MRUXBjp2AuskF3cV0SnVdopyEKKJqQ7JjamJqZ9UMeXEAguEAVq0bYsmW5Ml+DfIxbX"
    "bK1lCmi3Vuxfxe4+bKA+X/KTtIE1n4xtryKIl5nTi6Yd6wqWTRU9FA+m1WFAVqPeZfH0GQAz"
    "67yWO7By4z4t6hLzM17STsL1gTl7gd0rUNzKr3uwCtrjcwtKO767TY0e3JT/sG/NV/Ho+D8T"
    "MlFQE0Zmztr+gekMBXSztvIRFlanyKLiB05zBIyyntSWJD2om+93pvr/ifMUfYTOK1kGEaSN"
    "s7v9dO18q2v+5n0Cr0Bgt6D4gaqSOPzZY1KkE8rqYNmua+6g3t84qtMi7FU2zu+6j8r8cdV+"
    "u9JEudlJUlEFx0ybdZcFuN6dVXO2BNQC8c3zDt5T6z5VRKLyUBWbAYZEHQoyRetbalONzI6v"
    "Gihr3d91YYkDduKWUKdH46IpfnbMHF6svQmQ+BGTlMg5SUwX6dbOF5N1J7ydWpt22MSlaMhb"
    "gYZsukW35h6yRj75nt82mM0uJKeHuuKqB1215bDpYkFkurF5zECxNSAZEinh6jfMmFsY+OTq"
    "OtX5U8eTyNzGbu0+yt/oEuoCALl22MJQ6bq55bGbsWIGvAPbwymDLn+Vb6tF/cmpojQ4/4Io"
    "T3+fLXOWT0wxJ5+RLaVU0z4DTrmhKVc9jjVepv2UOnDkMotNL7WLgTxvsL7Br4/ZaVjDCZHz"
    "K+zBDPqClhZgT87rDijAx19ZWQwe3Kqazjgop0eZglyQlQYFdjIV6a7d6EPQVpMix45hf3DV"
    "o0AL61phymkuBirEtjZQJk8JTfX4ScElxJYuZGMbQjk1lwP+w08j7Y68Kjgcpzt6zl+bBboY"
    "k4BWoZPdJPy62e+sdsGnVhjjhG0ZExeHunM6VjwhxJRuC3IHRD8qMKlbtqNd5efl3uvHebeE"
    "cJr4+MR4mlScD58KusegRBCjlX5+5t7y671W/q9rzXvfbB3v5kPdq33Wg0mzgtVu9IbBpW72"
    "f5tTdoekmN6NvjKfDWM6xOcj/NXJA6W+zQl/JO1c/DHl58YVBopYZo3FTs31b0OrrYxrw1GW"
    "GN76znS7v3rtefqpwdhYPyTBBRghkQMYiGmwL8Dv94VkbQtVSIyChC1fQvKdHF/BETGwPQg5"
    "tB+/6GM0gnjSUgEwD4YbPnL8IO8yYiSk2DbZ/gvgO/sLDs4HVt22S2wgfxGBLl18M2gE+W5F"
    "6VAD7QObGBGketfGJYzJvZB7Lj9SxYl3ZmzDgpbuZhnjZhX6Y1yuZBllo/Iig+AloMzrc5vQ"
    "xaj48mZnQsPyqN19OmEZcFke8zuIzXsjfbVIJrYPYUHnoR7/2bSZk+NDovFgL/9jHlJrtLQ7"
    "Vw/mL8p48yUrveLT36yIjaJ6gwxj9QcCTMpHK+Stadsi8UsD0C4aOoidhoUiGiF7oCbkhnpk"
    "vWHBb0daO+Owl8cVDn3ST7gFBDqDe4LUhcFZKSfmkPG213rahR9r7qbYNMmbxjzTNf9/bQLY"
    "14jROO0fK10gIs6kJfhXeL5ZZu/y9bObP5sYtWfzO3Mi3El6EVDj1rqIc8bhcYd99viDtYGR"
    "FAFChOYMD1G9Cm6vA7Itb4UEO3vAhCa2gnVc41haqYFsBfcxLWeqD3Xj7N6dYsE6YaPON9gN"
    "zYb58vCBo3Py5PKS";

/* MT19937 (Matsumoto and Nishimura), from its definition. The state is global, as callers use
 * one generator: initgenrand, then genrandint32 again and again. */
#define MT_N 624
#define MT_M 397
#define MT_MATRIX_A 0x9908b0dfU
#define MT_UPPER_MASK 0x80000000U
#define MT_LOWER_MASK 0x7fffffffU

static uint32_t mt[MT_N];
static int mti = MT_N + 1; /* MT_N + 1: not seeded yet */

static void init_genrand(uint32_t s)
{
    mt[0] = s;
    for (mti = 1; mti < MT_N; mti++) {
        mt[mti] = 1812433253U * (mt[mti - 1] ^ (mt[mti - 1] >> 30)) + (uint32_t) mti;
    }
}

static uint32_t genrand_int32(void)
{
    uint32_t y;

    if (mti >= MT_N) {
        int kk;

        if (mti == MT_N + 1) {
            init_genrand(5489U);
        }
        for (kk = 0; kk < MT_N - MT_M; kk++) {
            y = (mt[kk] & MT_UPPER_MASK) | (mt[kk + 1] & MT_LOWER_MASK);
            mt[kk] = mt[kk + MT_M] ^ (y >> 1) ^ ((y & 1U) ? MT_MATRIX_A : 0U);
        }
        for (; kk < MT_N - 1; kk++) {
            y = (mt[kk] & MT_UPPER_MASK) | (mt[kk + 1] & MT_LOWER_MASK);
            mt[kk] = mt[kk + (MT_M - MT_N)] ^ (y >> 1) ^ ((y & 1U) ? MT_MATRIX_A : 0U);
        }
        y = (mt[MT_N - 1] & MT_UPPER_MASK) | (mt[0] & MT_LOWER_MASK);
        mt[MT_N - 1] = mt[MT_M - 1] ^ (y >> 1) ^ ((y & 1U) ? MT_MATRIX_A : 0U);
        mti = 0;
    }

    y = mt[mti++];
    y ^= (y >> 11);
    y ^= (y << 7) & 0x9d2c5680U;
    y ^= (y << 15) & 0xefc60000U;
    y ^= (y >> 18);
    return y;
}

JNIEXPORT jstring JNICALL
Java_com_dralazo_passclip_local_Utilties_PPRPassClipJni_genefix16FromJNI(JNIEnv *env, jclass cls, jobject context)
{
    return (*env)->NewStringUTF(env, STANDIN_FIX16);
}

JNIEXPORT jstring JNICALL
Java_com_dralazo_passclip_local_Utilties_PPRPassClipJni_genefix32FromJNI(JNIEnv *env, jclass cls, jobject context)
{
    return (*env)->NewStringUTF(env, STANDIN_FIX32);
}

JNIEXPORT jstring JNICALL
Java_com_dralazo_passclip_local_Utilties_PPRPassClipJni_secretkeypasslogicFromJNI(JNIEnv *env, jclass cls, jobject context)
{
    return (*env)->NewStringUTF(env, standin_secret_passlogic);
}

JNIEXPORT void JNICALL
Java_com_dralazo_passclip_local_Utilties_PPRPassClipJni_initgenrandFromJNI(JNIEnv *env, jclass cls, jlong seed)
{
    init_genrand((uint32_t) seed);
}

JNIEXPORT jlong JNICALL
Java_com_dralazo_passclip_local_Utilties_PPRPassClipJni_genrandint32FromJNI(JNIEnv *env, jclass cls)
{
    return (jlong) genrand_int32();
}
