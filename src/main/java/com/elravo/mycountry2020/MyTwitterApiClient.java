package com.elravo.mycountry2020;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/* package */
class MyTwitterApiClient extends TwitterApiClient {

    /**
     * Requests made through the services below are tied to this session.
     */
    public MyTwitterApiClient(TwitterSession session) {
        super(session);
    }

    /**
     * Provide CustomService with defined endpoints
     */
    public MyStatusService getMyStatusService() {
        // Each getter builds its service from the interface's endpoint annotations via getService,
        // so adding an endpoint only needs a new annotated method on the interface.
        return getService(MyStatusService.class);
    }

    /**
     * Provide CustomService with favorites
     */
    public MyFavoritesService getMyFavoritesService() {
        return getService(MyFavoritesService.class);
    }

    /**
     * Provide CustomService with friendships
     */
    public MyFriendshipsService getMyFriendshipsService() {
        return getService(MyFriendshipsService.class);
    }

    /**
     * Provide CustomService with media
     */
    public MyMediaService getMyMediaService() { return getService(MyMediaService.class); }

    /**
     * Provide CustomService with search
     */
    public MySearchService getMySearchService() { return getService(MySearchService.class); }

}
