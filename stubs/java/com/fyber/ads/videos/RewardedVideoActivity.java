/* Stand-in for the Fyber SDK: the names of the result that the rewarded video screen returns. */
package com.fyber.ads.videos;

public class RewardedVideoActivity {
	public static final String ENGAGEMENT_STATUS = "ENGAGEMENT_STATUS";
	public static final String REQUEST_STATUS_PARAMETER_FINISHED_VALUE = "CLOSE_FINISHED";
}
