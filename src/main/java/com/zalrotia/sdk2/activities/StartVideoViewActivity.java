/*
 * Static forwarder that opens LvgVideoViewActivity with a list of videos, optionally together with
 * a detailed ticket, and holds no state of its own.
 */
package com.zalrotia.sdk2.activities;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

public class StartVideoViewActivity {

    public static void starter(AppCompatActivity activity, List<Video> allVideosList) {
        LvgVideoViewActivity.starter(activity, allVideosList);
    }

    public static void starter(AppCompatActivity activity, TicketDetailed ticket, List<Video> allVideosList) {
        LvgVideoViewActivity.starter(activity, ticket, allVideosList);
    }

}
