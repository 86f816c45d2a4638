/* Stand-in for the WindMill channel filter holder (com.velrilio.sdk.release.ActivityChannelFilterListModel); the tree sets it under both names. */
package com.velrilio.sdk.release;

import java.util.Set;

public class ActivityChannelFilterListModel {
    public Set<Integer> channelIds;

    public void setFilterList(Set<Integer> ids) { channelIds = ids; }
    public void setChannelIds(Set<Integer> ids) { channelIds = ids; }
}
