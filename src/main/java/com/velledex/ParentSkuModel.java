package com.velledex;

import java.util.ArrayList;

/**
 * The parent SKUs of the latest visual-search result, as sent to JS. Creating one makes them the
 * list that MainApplication.getParentskuList() answers.
 */
public class ParentSkuModel {
    public ParentSkuModel(ArrayList<String> parentSkuList) {
        MainApplication.setParentskuList(parentSkuList);
    }
}
