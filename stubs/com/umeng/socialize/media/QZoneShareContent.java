// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
