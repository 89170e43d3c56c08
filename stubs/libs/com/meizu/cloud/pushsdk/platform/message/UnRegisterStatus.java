/*
 * Stand-in for the Meizu push SDK: a status type in receiver callbacks; the stand-in delivers none.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
