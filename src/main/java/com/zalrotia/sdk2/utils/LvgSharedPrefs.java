/*
 * Declares a storebox-backed SharedPreferences file, saved with apply, that keeps the user's
 * search history and claim history as strings. Each getter and setter pair shares one key.
 */
package com.zalrotia.sdk2.utils;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

@FilePreferences("MADSKAY_DATA")
@SaveOption(SaveMode.APPLY)
public interface LvgSharedPrefs {

    @KeyByString("USER_SEARCH_HISTORY")
    String getSearchHistory();

    @KeyByString("USER_SEARCH_HISTORY")
    void setSearchHistory(String history);


    @KeyByString("USER_CLAIM_HISTORY")
    String getClaimHistory();

    @KeyByString("USER_CLAIM_HISTORY")
    void setClaimHistory(String history);

}
