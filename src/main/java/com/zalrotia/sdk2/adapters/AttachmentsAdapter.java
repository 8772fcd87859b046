/*
 * Binds attachments into a RecyclerView. Each row shows the attachment's title and an icon chosen
 * by FileUtils from its MIME type. A tap anywhere on the row reports the holder's adapter position
 * to the click listener handed over when the holder was created. Item storage, getItem, inflate
 * and adapterClickListener come from LvgBaseAdapter.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk.utils.FileUtils;

import restmodule.models.ticket.attachment.Attachment;

public class AttachmentsAdapter extends LvgBaseAdapter<Attachment, AttachmentsAdapter.ItemViewHolder> {

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder keeps the listener reference that adapterClickListener holds at this moment,
        // so each holder reports to that listener for as long as it lives.
        return new ItemViewHolder(inflate(parent, R.layout.lvg_claim_attachements_item), adapterClickListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Attachment item = getItem(position);
        holder.documentNameTv.setText(item.getTitle());
        FileUtils.loadAttachmentsFileIcon(holder.claimAttachmentIcon, item.getMimeType());
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView documentNameTv;
        private final ImageView claimAttachmentIcon;

        ItemViewHolder(View itemView, OnAdapterClickListener clickListener) {
            super(itemView);
            documentNameTv = itemView.findViewById(R.id.document_name);
            // Text size, typeface and click handling do not depend on the item, so they are
            // applied once here; onBindViewHolder only changes the title and the icon.
            CommonUtils.setTextNormalSize(documentNameTv, R.dimen.item_attachment_adapter_text_size);
            claimAttachmentIcon = itemView.findViewById(R.id.claim_attachment_icon);

            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, documentNameTv);
            // getAdapterPosition is read at tap time, so it follows items that moved since
            // binding; RecyclerView returns NO_POSITION (-1) for a holder that is being removed.
            itemView.setOnClickListener((v) -> clickListener.onItemClick(getAdapterPosition()));
        }
    }
}
