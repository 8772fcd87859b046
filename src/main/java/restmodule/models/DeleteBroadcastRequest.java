/*
 * Type with no fields, so Gson serializes an instance as an empty JSON object.
 */
package restmodule.models;

public class DeleteBroadcastRequest {
}
