/*
 * Wraps a list of notes that starts empty, and keeps a Gson-ready Type for itself.
 */
package restmodule.models.ticket.notes;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NoteListRequest {

    public List<Note> notes;

    public NoteListRequest() {
        notes = new ArrayList<>();
    }

    /**
     * Built once from an anonymous TypeToken subclass, so callers can pass it to Gson without
     * rebuilding it.
     */
    private static final Type sReflectType = new TypeToken<NoteListRequest>() {
    }.getType();

    public static Type getReflectType() {
        return sReflectType;
    }

}
