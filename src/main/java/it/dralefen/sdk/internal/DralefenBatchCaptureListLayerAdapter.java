/*
 * Flattens a list of searches into row models for a RecyclerView and binds them to four view
 * holder kinds. setSearches rebuilds every model and refreshes the whole list. A successful search
 * becomes a header row followed by a results row, a failed one becomes an error row, and any other
 * state becomes a loading row showing the request bitmap. Each model's view type, 1 to 4, picks
 * the layout in onCreateViewHolder, and only header and error rows receive the click listeners
 * given to the constructor.
 */
package it.dralefen.sdk.internal;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.dralefen.sdk.R;
import it.dralefen.sdk.helpers.DralefenSearch;

import java.util.ArrayList;
import java.util.List;

class DralefenBatchCaptureListLayerAdapter
        extends RecyclerView.Adapter<DralefenBatchCaptureListLayerViewHolder_Base> {

    private final View.OnClickListener headerClickListener;
    private final View.OnClickListener errorClickListener;
    private final DralefenSearchResponseHelper responseHelper;
    private final DralefenBatchCaptureSearchStorageManager storageManager;
    /**
     * Null until the first setSearches call; afterwards it is never null, though it may be empty.
     */
    private List<DralefenBatchCaptureListLayerModel_Base> items;

    DralefenBatchCaptureListLayerAdapter(View.OnClickListener headerClickListener,
                                      View.OnClickListener errorClickListener,
                                      DralefenSearchResponseHelper responseHelper,
                                      DralefenBatchCaptureSearchStorageManager storageManager) {
        this.headerClickListener = headerClickListener;
        this.errorClickListener = errorClickListener;
        this.responseHelper = responseHelper;
        this.storageManager = storageManager;
    }

    @Override
    public DralefenBatchCaptureListLayerViewHolder_Base onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case 1: {
                View view = inflater.inflate(R.layout.dralefen_batch_capture_list_loading_item, parent, false);
                return new DralefenBatchCaptureListLayerViewHolder_Loading(view);
            }
            case 2: {
                View view = inflater.inflate(R.layout.dralefen_batch_capture_list_header_item, parent, false);
                return new DralefenBatchCaptureListLayerViewHolder_Header(view, headerClickListener);
            }
            case 3: {
                View view = inflater.inflate(R.layout.dralefen_batch_capture_list_results_item, parent, false);
                return new DralefenBatchCaptureListLayerViewHolder_Results(view);
            }
            case 4: {
                View view = inflater.inflate(R.layout.dralefen_batch_capture_list_error_item, parent, false);
                return new DralefenBatchCaptureListLayerViewHolder_Error(view, errorClickListener);
            }
        }
        throw new AssertionError();
    }

    /**
     * Rebuilds all row models and refreshes every row, with no diffing, so each call rebinds the
     * whole list.
     */
    void setSearches(List<DralefenSearch> searches) {
        items = buildModels(searches);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < getItemCount()) {
            return items.get(position).getViewType();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(DralefenBatchCaptureListLayerViewHolder_Base viewHolder, int i) {
        // Guards against a position beyond the current models.
        if (i < getItemCount()) {
            viewHolder.bind(items.get(i));
        }
    }

    /**
     * Returns null for an index outside the current rows.
     */
    DralefenBatchCaptureListLayerModel_Base getModelAt(int index) {
        if (index >= 0 && index < getItemCount()) {
            return items.get(index);
        }
        return null;
    }

    /**
     * Returns the first row whose search id matches, which for a successful search is its header
     * row. A null id, an empty list and no match all return 0, which cannot be told apart from a
     * real match at row 0.
     */
    int indexOfSearch(String searchId) {
        if (searchId == null) return 0;
        if (getItemCount() == 0) return 0;

        for (DralefenBatchCaptureListLayerModel_Base item : items) {
            if (searchId.equals(item.getSearchId())) {
                return items.indexOf(item);
            }
        }

        return 0;
    }

    /**
     * A null list gives no rows, and null entries are skipped.
     */
    private List<DralefenBatchCaptureListLayerModel_Base> buildModels(List<DralefenSearch> searches) {
        List<DralefenBatchCaptureListLayerModel_Base> vms = new ArrayList<>();
        if (searches == null) {
            return vms;
        }

        for (DralefenSearch search : searches) {
            if (search == null) {
                continue;
            }

            DralefenSearchState state = DralefenSearchTaskImpl.toSearchState(search);
            switch (state) {
                case DralefenSearchStateSuccess:
                    addSearchModels(search, vms);
                    break;
                case DralefenSearchStateError: {
                    vms.add(new DralefenBatchCaptureListLayerModel_Error(search));
                    break;
                }
                default: {
                    // Queued, in-progress and any other non-final states show a loading row built
                    // from the request bitmap and search id.
                    Bitmap bitmap = search.getRequest().getBitmap();
                    String id = search.getId();
                    DralefenBatchCaptureListLayerModel_Loading item = new DralefenBatchCaptureListLayerModel_Loading(bitmap, id);
                    vms.add(item);
                    break;
                }
            }
        }

        return vms;
    }

    /**
     * Adds two rows for a successful search. The header holds the request, the first mapped
     * result's title, the search id and the result count; the results row holds all mapped results
     * and the storage manager. Example: three mapped results give a header with count 3 followed
     * by one results row. A null or empty mapping adds no rows, so such a search does not appear.
     */
    private void addSearchModels(DralefenSearch search,
                                 List<DralefenBatchCaptureListLayerModel_Base> vms) {
        List<DralefenMappedSearchResultItem> mappedResults = responseHelper.getMappedResults(search.getResponse());
        if (mappedResults == null) {
            return;
        }
        if (mappedResults.isEmpty()) {
            return;
        }

        DralefenMappedSearchResultItem firstResult = mappedResults.get(0);
        DralefenBatchCaptureListLayerModel_Header header = new DralefenBatchCaptureListLayerModel_Header(search.getRequest(),
                firstResult.getTitle(),
                search.getId(),
                mappedResults.size());
        vms.add(header);

        DralefenBatchCaptureListLayerModel_Results results = new DralefenBatchCaptureListLayerModel_Results(search.getId(),
                mappedResults,
                storageManager);
        vms.add(results);
    }
}
