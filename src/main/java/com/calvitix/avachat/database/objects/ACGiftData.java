/*
 * Holds a gift's names, step images and invitation limits, where updateGiftData refreshes only the
 * three numeric limits from a server-style map.
 */
package com.calvitix.avachat.database.objects;

import android.graphics.Bitmap;

import com.calvitix.avachat.components.utils.Utils;

import java.util.AbstractMap;

public class ACGiftData {

    public String shortGiftName;

    public String giftName;

    public int maxInvitationPerDay;

    public int giftQuantityEachTime;

    public int minInviteSentPerGift;

    public Bitmap introImage;

    public Bitmap stepImage1;

    public Bitmap stepImage2;

    /**
     * Each value goes through Utils.castLong and is narrowed with intValue, so a long beyond int
     * range wraps; keys differ from field names, e.g. min_people_per_time fills
     * minInviteSentPerGift.
     */
    public void updateGiftData(AbstractMap<String, Object> giftData) {
        maxInvitationPerDay = Utils.castLong(giftData.get("max_invite_per_day")).intValue();
        giftQuantityEachTime = Utils.castLong(giftData.get("gift_quantity_each_time")).intValue();
        minInviteSentPerGift = Utils.castLong(giftData.get("min_people_per_time")).intValue();
    }
}
