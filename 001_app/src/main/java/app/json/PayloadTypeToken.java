/*
 * Subclassing TypeToken keeps the List<Event> type argument at runtime, so Gson can build typed
 * lists.
 */
package app.json;

import com.google.gson.reflect.TypeToken;
import java.util.List;
import model.Event;

public final class PayloadTypeToken extends TypeToken<List<Event>> { }
