/*
 * Binds one product search result into a list row. On each bind it stops any image download still
 * running for the row, clears the old bitmap and starts a new download on the shared thread pool.
 * It then fills the headline, name and price text. When a sale price is present it fills the main
 * price field, and the regular price appears struck through beside it. The row's position is
 * stored as the view tag, so one click listener can report which result was tapped.
 */
package it.dralefen.sdk.internal;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.dralefen.sdk.R;

class DralefenSearchResultsViewHolder_ResultsItem extends DralefenSearchResultsViewHolder_Base {

    private final ViewGroup container;
    private final ImageView imageView;
    private final TextView headlineTextView;
    private final TextView nameTextView;
    private final TextView priceTextView;
    private final TextView slashedPriceTextView;

    private final SearchResultClickListener resultClickListener;
    /**
     * Download started by the latest bind; kept so the next bind of this recycled row can cancel
     * it.
     */
    private DownloadImageTask imageTask;
    private DownloadImageTaskListener imageTaskListener;

    DralefenSearchResultsViewHolder_ResultsItem(View itemView, SearchResultClickListener resultClickListener, DownloadImageTaskListener imageTaskListener) {
        super(itemView);
        this.resultClickListener = resultClickListener;
        imageView = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_imageView);
        headlineTextView = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_textView_headline);
        nameTextView = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_textView_name);
        priceTextView = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_textView_price);
        slashedPriceTextView = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_textView_slashedPrice);
        container = itemView.findViewById(R.id.dralefenSearchResultsListItemResultsItem_viewGroup_container);
        this.imageTaskListener = imageTaskListener;
    }

    @Override
    void bind(DralefenSearchResultModel_Base _model) {
        if (_model instanceof DralefenSearchResultModel_ResultsItem) {
            DralefenSearchResultModel_ResultsItem model = (DralefenSearchResultModel_ResultsItem) _model;
            // Stops the download begun for the result this row showed before, so it is not left
            // running for a result no longer on screen.
            if (imageTask != null) {
                imageTask.cancel(true);
                imageTask = null;
            }
            // Blanks the image so the previous result's picture is not shown while the new one
            // loads.
            imageView.setImageBitmap(null);
            imageTask = new DownloadImageTask(imageView, model.getImageUrl(), imageTaskListener);
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Example: sale "9.99" with price "14.99" gives main text "9.99" and struck-through
            // "14.99"; an empty or null sale gives main text "14.99" and hides the slashed view.
            boolean hasSlashPrice = !TextUtils.isEmpty(model.getSalePrice());
            headlineTextView.setText(model.getHeadline());
            nameTextView.setText(model.getName());
            priceTextView.setText(hasSlashPrice ? model.getSalePrice() : model.getPrice());
            slashedPriceTextView.setText(hasSlashPrice ? model.getPrice() : "");
            // OR-ing keeps the existing paint flags and only adds strike-through; repeated binds
            // leave it set.
            slashedPriceTextView.setPaintFlags(slashedPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            container.setBackgroundColor(appearance.getItemBackgroundColor());
            headlineTextView.setVisibility(TextUtils.isEmpty(model.getHeadline()) ? View.GONE : View.VISIBLE);
            slashedPriceTextView.setVisibility(hasSlashPrice ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(clickListener);
            // Position tag is read back by clickListener; the same listener object serves every
            // bind.
            itemView.setTag(model.getPosition());
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DralefenSearchResultsViewHolder_ResultsItem.this.resultClickListener != null) {
                Object tag = v.getTag();
                // A missing or non-Integer tag is ignored, so no click is reported.
                if (tag instanceof Integer) {
                    resultClickListener.onSearchResultClicked((Integer) tag);
                }
            }
        }
    };
}
