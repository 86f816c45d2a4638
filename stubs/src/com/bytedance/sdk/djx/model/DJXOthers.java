/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the extra reply data of a service call (none here). */
package com.bytedance.sdk.djx.model;

public class DJXOthers {}
