package cn.drabevex.android.preload;

/**
 * One item of the start-up preload list (/api/common/preload), handed to
 * EasySplashActivity.onPreloadFinish. No field of it is read anywhere.
 */
public class Preload {
}
