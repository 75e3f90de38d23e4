package com.velvitia.base.util;

import android.util.Log;

/**
 * 안드로이드 Log 클래스를 감싸는 일종의 wrapper 클래스<br>
 * 로그 찍는 메소드들은 아무것도 출력하지 않습니다.
 */
@SuppressWarnings("unused")
public class Logger {

    /**
     * enabled gates only logFormatted. tag is read only by isLoggable.
     */
    public static boolean enabled = true;
    public static String tag = "";

    /**
     * These equal the android.util.Log levels VERBOSE through ASSERT, 2 to 7, so they can go
     * straight to Log.isLoggable.
     */
    public static final int LEVEL_VERBOSE = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARN = 5;
    public static final int LEVEL_ERROR = 6;
    public static final int LEVEL_ASSERT = 7; 

    /**
     * 로그를 찍을 때 사용할 tag를 지정합니다.
     * @param tag tag 로 사용할 문자열
     */
    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    /**
     * VERBOSE 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     */
    public static void verbose(String msg) {
		// no code
    }

    /**
     * VERBOSE 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     * @param throwable 로그로 찍을 throwable 객체
     */
    public static void verboseWithThrowable(String msg, Throwable throwable) {
		// no code
    }

    /**
     * DEBUG 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     */
    public static void debug(String msg) {
		// no code
    }

    /**
     * DEBUG 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     * @param throwable 로그로 찍을 throwable 객체
     */
    public static void debugWithThrowable(String msg, Throwable throwable) {
		// no code
    }

    /**
     * INFO 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     */
    public static void info(String msg) {
		// no code
    }

    /**
     * INFO 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     * @param throwable 로그로 찍을 throwable 객체
     */
    public static void infoWithThrowable(String msg, Throwable throwable) {
		// no code
    }

    /**
     * WARN 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     */
    public static void warn(String msg) {
		// no code
    }

    /**
     * WARN 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     * @param throwable 로그로 찍을 throwable 객체
     */
    public static void warnWithThrowable(String msg, Throwable throwable) {
		// no code
    }

    /**
     * ERROR 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     */
    public static void error(String msg) {
		// no code
    }

    /**
     * ERROR 레벨의 로그용 메소드입니다. 아무것도 출력하지 않습니다.
     * @param msg 로그 문자열
     * @param throwable 로그로 찍을 throwable 객체
     */
    public static void errorWithThrowable(String msg, Throwable throwable) {
		// no code
    }

    /**
     * Operation log line; like the other log methods it prints nothing.
     * @param msg 로그 문자열
     */
    public static void logOperation(String msg) {
		// no code
    }

    /**
     * 전달 된 서식에 따른 문자열을 만듭니다. 로그로 남기지는 않습니다.
     * 로깅이 활성화된 상태에서만 동작합니다.
     * @param msgFormat 포멧 문자열
     * @param params 포멧 문자열 변수
     */
    public static void logFormatted(String msgFormat, Object... params) {
		// The format still runs while enabled, so a mismatched format string throws
		// IllegalFormatException. The result is discarded.
		if (enabled) String.format(msgFormat, params);
    }

    /**
     * 지정된 tag 에 대해 로깅 레벨이 허용되는지 확인합니다.
     * @param level 확인할 레벨, {@link #LEVEL_VERBOSE}나 {@link #LEVEL_ERROR} 등의 레벨을 지정할 수 있습니다.
     * @return 지정된 로깅 레벨이 허용된다면 true
     */
    public static boolean isLoggable(int level) {
        // The answer depends on the tag set by setTag, not on enabled.
        return Log.isLoggable(tag, level);
    }

    /**
     * Throwable 클래스 타입의 객체로부터 printStackTrace 메소드의 출력 값을 읽어옵니다.
     * @param throwable 스택 트레이스를 읽을 throwable 객체
     * @return 문자열 형태 스택 트레이스
     */
    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
