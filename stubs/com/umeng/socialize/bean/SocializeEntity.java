// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.bean;

/** Handed to SnsPostListener.onComplete; the app reads nothing from it. */
public class SocializeEntity {
}
