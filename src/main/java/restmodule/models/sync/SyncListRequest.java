/*
 * Request body holding a public list of Sync entries, which starts empty rather than null.
 */
package restmodule.models.sync;

import java.util.ArrayList;
import java.util.List;

public class SyncListRequest {

    public List<Sync> files = new ArrayList<>();

    public SyncListRequest(){}


}
