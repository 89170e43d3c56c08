/*
 * Stand-in for the Meizu push SDK: a pushed notification's type in receiver callbacks; the stand-in delivers none.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
}
