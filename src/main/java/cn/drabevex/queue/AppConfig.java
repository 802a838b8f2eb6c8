/*
 * Build-time constants: debug is off, plus the application id, the release build type, and the
 * version code and name.
 */
package cn.drabevex.queue;

public final class AppConfig {

  public static final boolean DEBUG = 
    false
    || false
  ;
  public static final String APPLICATION_ID = "cn.drabevex.queue";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000;
  public static final String VERSION_NAME = "1.0.00";
}
