/*
 * Opens the notes screen. The ticket and keyboard flag go through static fields on the target
 * activity instead of intent extras, so they must be set before startActivity.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgNotesViewActivity;

import restmodule.models.ticket.TicketDetailed;

public class StartNotesActivity
{
	/**
	 * To notes screen
	 */
	public static void run(AppCompatActivity activity, TicketDetailed ticketDetailed, boolean isNeedToShowKeyboard)
	{
		LvgNotesViewActivity.ticketDetailed = ticketDetailed;
		LvgNotesViewActivity.isNeedToShowKeyboard = isNeedToShowKeyboard;
		activity.startActivity(new Intent(activity, LvgNotesViewActivity.class));
	}
}
