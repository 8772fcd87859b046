/*
 * Both starter overloads take an activity and videos but have empty bodies, so calling either one
 * starts no screen.
 */
package com.zalrotia.sdk2.activities.starters;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

public class StartVideoViewActivity
{

	public static void starter(AppCompatActivity activity, List<Video> videos)
	{
	}

	public static void starter(AppCompatActivity activity, TicketDetailed ticketDetailed, List<Video> videos)
	{
	}
}
