/*
 * Stand-in for the ad core's service listener (the ad service is not rebuilt).
 */
package com.tencent.adcore.view;

public interface AdServiceListener {
}
