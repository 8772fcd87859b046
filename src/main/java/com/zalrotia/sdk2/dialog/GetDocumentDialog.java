/*
 * Non-cancelable chooser between uploading a document and taking a photo. Each button, including
 * cancel, forwards the dialog and the caller's pictureTag to an OnDocumentActionListener. The
 * dialog never dismisses itself, so closing it is left to the listener, and with a null listener
 * none of the buttons does anything.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

public class GetDocumentDialog extends Dialog {
    public static final String TAG = "GetDocumentDialog";
    private OnDocumentActionListener onDocumentActionListener;
    /**
     * Caller-chosen value handed back unchanged in every callback, so one listener can tell which
     * dialog fired.
     */
    private String pictureTag;

    public GetDocumentDialog(Context context, String pictureTag, OnDocumentActionListener onDocumentActionListener) {
        super(context);
        this.pictureTag = pictureTag;
        this.onDocumentActionListener = onDocumentActionListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_get_pricture);
        // Back and outside taps are disabled, so only the cancel button (through the listener)
        // ends the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView tvUploadDocument = findViewById(R.id.tvUploadDocument);
        TextView tvTakePicture = findViewById(R.id.tvTakePicture);
        Button btCancel = findViewById(R.id.btCancel);
        TypefaceUtils.setTypeface(R.string.helveticaneue_regular, btCancel);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, new TextView[]{tvTakePicture, tvUploadDocument});

        findViewById(R.id.btnUploadDocument).setOnClickListener(v -> {
            if (onDocumentActionListener != null) {
                onDocumentActionListener.onUploadDocument(this, pictureTag);
            }
        });

        findViewById(R.id.btnTakePicture).setOnClickListener(v -> {
            if (onDocumentActionListener != null) {
                onDocumentActionListener.onTakePhotoDocument(this, pictureTag);
            }
        });

        findViewById(R.id.btCancel).setOnClickListener(v -> {
            if (onDocumentActionListener != null) {
                onDocumentActionListener.onClose(this, pictureTag);
            }
        });
    }

    /**
     * Each callback receives the dialog itself so that the implementer can dismiss it.
     */
    public interface OnDocumentActionListener {
        void onTakePhotoDocument(GetDocumentDialog dialog, String pictureTag);

        void onUploadDocument(GetDocumentDialog dialog, String pictureTag);

        void onClose(GetDocumentDialog dialog, String pictureTag);
    }
}
