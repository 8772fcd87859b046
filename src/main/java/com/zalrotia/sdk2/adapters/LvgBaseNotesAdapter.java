/*
 * Base for paged note lists that also fills in an author name from the ticket's customer.
 * getAuthorName copies the customer's first and last names onto the note's author when the author
 * exists, has an empty user name and a customer was given. This changes the Note itself, so later
 * calls see the filled names. The call then hands formatting to Note.getNoteAuthor with the
 * default, author and anonymous string resources.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import restmodule.models.ticket.Customer;
import restmodule.models.ticket.notes.Note;

public abstract class LvgBaseNotesAdapter<I extends RecyclerView.ViewHolder, P extends RecyclerView.ViewHolder>
        extends LvgBasePaginationAdapter<Note, I, P> {
    private final Customer customer;

    LvgBaseNotesAdapter(Customer customer) {
        this.customer = customer;
    }

    String getAuthorName(Note note, Context context) {
        if (note.getAuthor() != null && note.getAuthor().isEmptyUserName() && customer != null) {
            note.getAuthor().setFirstName(customer.getFirstName());
            note.getAuthor().setLastName(customer.getLastName());
        }
        return note.getNoteAuthor(context, R.string.note_default_name, R.string.note_author_name, R.string.note_anonymous_name);
    }
}
