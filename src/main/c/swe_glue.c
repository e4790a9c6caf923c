/*
 * JNI glue between the app's Script classes and the Swiss Ephemeris C library (libswe).
 * It implements the native methods of ZodiaCompute, Planet and House, which
 * System.loadLibrary("swe") loads. One set of global settings serves every caller, guarded
 * by one mutex.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <swephexp.h>

#define GLUE_OK 0   /* ZodiaCompute.JNI_OK */
#define GLUE_ERR -1 /* ZodiaCompute.JNI_ERR */

/* chart point ids that are not plain Swiss Ephemeris bodies (see Planet) */
#define ZC_MEAN_SOUTH_NODE 24
#define ZC_TRUE_SOUTH_NODE 25
#define ZC_VERTEX 68
#define ZC_MC 69
#define ZC_ASC 70

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* set by sweInit; kept across sweClose and applied again before the next computation */
static char g_path[AS_MAXCH];
static int g_has_path = 0;
static int g_hsys = 'P';
static int g_sid_mode = SE_SIDM_FAGAN_BRADLEY;
static int g_applied = 0;

/* set by sweSetData */
static double g_jd = 2451545.0, g_lon = 0, g_lat = 0;
static int g_sidereal = 0;

/* composite overrides set by sweSetEPS / sweSetARMC */
static double g_eps = 0, g_armc = 0;
static int g_eps_over = 0, g_armc_over = 0;

static void apply_settings(void)
{
    if (!g_applied) {
        swe_set_ephe_path(g_has_path ? g_path : NULL);
        swe_set_sid_mode(g_sid_mode, 0, 0);
        g_applied = 1;
    }
}

static int32 calc_flags(void)
{
    return SEFLG_SWIEPH | SEFLG_SPEED | (g_sidereal ? SEFLG_SIDEREAL : 0);
}

static double true_obliquity(void)
{
    double x[6];
    char serr[AS_MAXCH];
    if (swe_calc_ut(g_jd, SE_ECL_NUT, SEFLG_SWIEPH, x, serr) < 0)
        return GLUE_ERR;
    return x[0];
}

static double local_armc(void)
{
    return swe_degnorm(swe_sidtime(g_jd) * 15 + g_lon);
}

/* Houses and angles for the current date and place, or from the overridden ARMC/obliquity. */
static int calc_houses(int hsys, double *cusps, double *ascmc, double *ascmc_speed)
{
    double cusp_speed[37];
    char serr[AS_MAXCH];
    int i, rc;

    if (!g_eps_over && !g_armc_over)
        return swe_houses_ex2(g_jd, g_sidereal ? SEFLG_SIDEREAL : 0, g_lat, g_lon, hsys,
                              cusps, ascmc, cusp_speed, ascmc_speed, serr);

    rc = swe_houses_armc_ex2(g_armc_over ? g_armc : local_armc(), g_lat,
                             g_eps_over ? g_eps : true_obliquity(), hsys,
                             cusps, ascmc, cusp_speed, ascmc_speed, serr);
    if (g_sidereal) {
        double aya;
        if (swe_get_ayanamsa_ex_ut(g_jd, SEFLG_SWIEPH, &aya, serr) < 0)
            return GLUE_ERR;
        for (i = 1; i <= (hsys == 'G' ? 36 : 12); i++)
            cusps[i] = swe_degnorm(cusps[i] - aya);
        for (i = 0; i < 8; i++)
            if (i != SE_ARMC)
                ascmc[i] = swe_degnorm(ascmc[i] - aya);
        if (hsys == 'W')    /* whole signs start at the sidereal sign of the ascendant */
            for (i = 1; i <= 12; i++)
                cusps[i] = swe_degnorm(floor(ascmc[SE_ASC] / 30) * 30 + (i - 1) * 30);
    }
    return rc;
}

/* The house of a longitude among these cusps: its number plus the fraction of the house already
 * covered (3.5 halfway through the third), as Planet.setHouse gives it; -1 in none. */
static double house_position(const double *cusps, double lon)
{
    double span, into;
    int i;

    for (i = 1; i <= 12; i++) {
        span = swe_degnorm(cusps[i % 12 + 1] - cusps[i]);
        into = swe_degnorm(lon - cusps[i]);
        if (into < span)
            return i + into / span;
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_pelnedor_AstroTab_Script_ZodiaCompute_sweInit(JNIEnv *env, jobject self,
                                                       jstring path, jint hsys, jint ayanamsha)
{
    pthread_mutex_lock(&g_lock);
    g_has_path = 0;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        if (p != NULL) {
            /* the app's folder first, then the library's default folders */
            if (snprintf(g_path, sizeof g_path, "%s:%s", p, SE_EPHE_PATH) < (int) sizeof g_path
                    || snprintf(g_path, sizeof g_path, "%s", p) < (int) sizeof g_path)
                g_has_path = 1;
            (*env)->ReleaseStringUTFChars(env, path, p);
        }
    }
    g_hsys = hsys;
    g_sid_mode = ayanamsha;
    g_applied = 0;
    apply_settings();
    pthread_mutex_unlock(&g_lock);
    return GLUE_OK;
}

JNIEXPORT jint JNICALL
Java_com_pelnedor_AstroTab_Script_ZodiaCompute_sweClose(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    swe_close();
    g_applied = 0;
    pthread_mutex_unlock(&g_lock);
    return GLUE_OK;
}

JNIEXPORT jint JNICALL
Java_com_pelnedor_AstroTab_Script_ZodiaCompute_sweSetData(JNIEnv *env, jobject self, jdouble jd,
                                                          jdouble longitude, jdouble latitude,
                                                          jboolean sidereal)
{
    int rc = GLUE_OK;
    pthread_mutex_lock(&g_lock);
    apply_settings();
    g_jd = jd;
    g_lon = longitude;
    g_lat = latitude;
    g_sidereal = sidereal ? 1 : 0;
    g_eps_over = g_armc_over = 0;   /* a new date and place drops the previous overrides */
    if (isnan(jd) || fabs(latitude) > 90)
        rc = GLUE_ERR;
    pthread_mutex_unlock(&g_lock);
    return rc;
}

JNIEXPORT jdouble JNICALL
Java_com_pelnedor_AstroTab_Script_ZodiaCompute_sweSetEPS(JNIEnv *env, jobject self, jdouble m)
{
    double eps;
    pthread_mutex_lock(&g_lock);
    apply_settings();
    g_eps_over = (m != -1);
    eps = g_eps_over ? (g_eps = m) : true_obliquity();
    pthread_mutex_unlock(&g_lock);
    return eps;
}

JNIEXPORT jdouble JNICALL
Java_com_pelnedor_AstroTab_Script_ZodiaCompute_sweSetARMC(JNIEnv *env, jobject self, jdouble m)
{
    double armc;
    pthread_mutex_lock(&g_lock);
    apply_settings();
    g_armc_over = (m != -1);
    armc = g_armc_over ? (g_armc = m) : local_armc();
    pthread_mutex_unlock(&g_lock);
    return armc;
}

JNIEXPORT jint JNICALL
Java_com_pelnedor_AstroTab_Script_Planet_sweCalcPlanet(JNIEnv *env, jobject self, jobject planet)
{
    jclass cls = (*env)->GetObjectClass(env, planet);
    jfieldID fid_num = (*env)->GetFieldID(env, cls, "PlanetNumber", "I");
    jfieldID fid_lon = (*env)->GetFieldID(env, cls, "Longitude", "D");
    jfieldID fid_lat = (*env)->GetFieldID(env, cls, "Latitude", "D");
    jfieldID fid_speed = (*env)->GetFieldID(env, cls, "mSpeed", "F");
    jfieldID fid_house = (*env)->GetFieldID(env, cls, "mHouse", "D");
    double x[6] = {0}, cusps[37], ascmc[10], ascmc_speed[10], house;
    char serr[AS_MAXCH];
    int id, rc;

    if (fid_num == NULL || fid_lon == NULL || fid_lat == NULL || fid_speed == NULL
            || fid_house == NULL)
        return GLUE_ERR;
    id = (*env)->GetIntField(env, planet, fid_num);

    pthread_mutex_lock(&g_lock);
    apply_settings();
    /* the angles and cusps are filled even where the house system fails (Porphyry fallback) */
    calc_houses(g_hsys, cusps, ascmc, ascmc_speed);
    if (id == ZC_VERTEX || id == ZC_MC || id == ZC_ASC) {
        int k = id == ZC_VERTEX ? SE_VERTEX : (id == ZC_MC ? SE_MC : SE_ASC);
        rc = GLUE_OK;
        x[0] = ascmc[k];
        x[3] = ascmc_speed[k];
    } else if (id == ZC_MEAN_SOUTH_NODE || id == ZC_TRUE_SOUTH_NODE) {
        rc = swe_calc_ut(g_jd, id == ZC_MEAN_SOUTH_NODE ? SE_MEAN_NODE : SE_TRUE_NODE,
                         calc_flags(), x, serr);
        x[0] = swe_degnorm(x[0] + 180);
        x[1] = -x[1];
    } else {
        rc = swe_calc_ut(g_jd, id, calc_flags(), x, serr);
    }
    /* the planet's house in its own chart, whose cusps sweCalcHouse gives */
    house = rc < 0 ? -1 : house_position(cusps, x[0]);
    pthread_mutex_unlock(&g_lock);

    if (rc < 0)
        return GLUE_ERR;
    (*env)->SetDoubleField(env, planet, fid_lon, x[0]);
    (*env)->SetDoubleField(env, planet, fid_lat, x[1]);
    (*env)->SetFloatField(env, planet, fid_speed, (jfloat) x[3]);
    (*env)->SetDoubleField(env, planet, fid_house, house);
    return GLUE_OK;
}

JNIEXPORT jint JNICALL
Java_com_pelnedor_AstroTab_Script_House_sweCalcHouse(JNIEnv *env, jobject self, jobject house)
{
    jclass cls = (*env)->GetObjectClass(env, house);
    jfieldID fid_num = (*env)->GetFieldID(env, cls, "mHouseNumber", "I");
    jfieldID fid_sys = (*env)->GetFieldID(env, cls, "mHouseSystem", "C");
    jfieldID fid_begin = (*env)->GetFieldID(env, cls, "mBegin", "D");
    jfieldID fid_end = (*env)->GetFieldID(env, cls, "mEnd", "D");
    jfieldID fid_span = (*env)->GetFieldID(env, cls, "mSpan", "D");
    double cusps[37], ascmc[10], ascmc_speed[10], begin, end;
    int n, hsys;

    if (fid_num == NULL || fid_sys == NULL || fid_begin == NULL || fid_end == NULL
            || fid_span == NULL)
        return GLUE_ERR;
    n = (*env)->GetIntField(env, house, fid_num);   /* 1..12 */
    hsys = (*env)->GetCharField(env, house, fid_sys);
    if (n < 1 || n > 12)
        return GLUE_ERR;

    pthread_mutex_lock(&g_lock);
    apply_settings();
    /* a house system that fails near the poles gives Porphyry cusps, still usable */
    calc_houses(hsys, cusps, ascmc, ascmc_speed);
    pthread_mutex_unlock(&g_lock);

    begin = cusps[n];
    end = cusps[n % 12 + 1];
    (*env)->SetDoubleField(env, house, fid_begin, begin);
    (*env)->SetDoubleField(env, house, fid_end, end);
    (*env)->SetDoubleField(env, house, fid_span, swe_degnorm(end - begin));
    return GLUE_OK;
}
