/*
 * Groups the videos of one demonstration under an id, and sorts demonstrations by the date of
 * their first video.
 */
package com.zalrotia.sdk2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.video.Video;

public class VideoDemonstration {

    private int demonstrationId;
    /**
     * Starts empty for the no-argument constructor. The other constructor and setList store the
     * given list itself.
     */
    private List<Video> list = new ArrayList<>();

    public VideoDemonstration() {
    }

    public VideoDemonstration(int demonstrationId, List<Video> list) {
        this.demonstrationId = demonstrationId;
        this.list = list;
    }

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public List<Video> getList() {
        return list;
    }

    public void setList(List<Video> list) {
        this.list = list;
    }

    public static List<VideoDemonstration> sortByContentCreatedAt(List<VideoDemonstration> videos) {
        // Sorts the given list in place, oldest first, and returns the same list. Each
        // demonstration's first video supplies contentCreatedAt, or createdAt when that is null.
        // An empty video list or a date that is still null throws.
        Collections.sort(videos, (o1, o2) -> {
            Date videoDate_1 = o1.getList().get(0).getContentCreatedAt();
            Date date1 = videoDate_1 != null ? videoDate_1 : o1.getList().get(0).getCreatedAt();

            Date date2;
            Date videoDate_2 = o2.getList().get(0).getContentCreatedAt();
            date2 = videoDate_2 != null ? videoDate_2 : o2.getList().get(0).getCreatedAt();

            return date1.compareTo(date2);

        });
        return videos;
    }
}
