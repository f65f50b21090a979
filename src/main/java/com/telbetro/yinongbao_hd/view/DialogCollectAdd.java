/*
 * Menu dialog offering seven categories plus a cancel button. The constructor binds each view to a
 * click handler that forwards to the matching callback field, and the setters can fill those
 * fields before or after the dialog is shown. A tap with no callback set does nothing. No handler
 * dismisses the dialog, so callers must close it from their callbacks, including cancel.
 */
package com.telbetro.yinongbao_hd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;

/**
 * 添加收藏
 */
public class DialogCollectAdd extends Dialog {

    /**
     * Callback slots, one per tappable item; each stays null until its setter runs, and a null
     * slot makes that tap a no-op.
     */
    private OnExpertClickListener   onExpertClickListener;// 专家
    private OnCropClickListener   onCropClickListener;// 作物
    private OnShopClickListener   onShopClickListener;// 店铺
    private OnKnowledgeClickListener   onKnowledgeClickListener;// 知识
    /**
     * Found in the constructor from dialog_collect_add; each id must exist in that layout, or the
     * following setOnClickListener call fails on null.
     */
    private TextView            tv_expert;
    private TextView            tv_knowledge;
    private TextView            tv_crop;
    private TextView            tv_shop;
    private TextView            tv_product;
    private TextView            tv_video;
    private TextView            tv_pic;
    private OnPicClickListener   onPicClickListener;// 图文
    private OnVideoClickListener   onVideoClickListener;// 视频
    private OnProductClickListener onProductClickListener;//产品
    /**
     * Called by the cancel button, which itself never calls dismiss.
     */
    private OnMyCancelClickListener onMyCancelClickListener;

    /**
     * 图文点击监听
     */
    public interface OnPicClickListener {
        /**
         * A single no-argument method, so the callback gets no information about the dialog or the
         * view that was tapped.
         */
        void onPicClick();
    }

    /**
     * 专家点击监听
     */
    public interface OnExpertClickListener {
        void onExpertClick();
    }
    /**
     * 作物点击监听
     */
    public interface OnCropClickListener {
        void onCropClick();
    }

    /**
     * 店铺点击监听
     */
    public interface OnShopClickListener {
        void onShopClick();
    }

    /**
     * 知识点击监听
     */
    public interface OnKnowledgeClickListener {
        void onKnowledgeClick();
    }
    /**
     * 产品点击监听
     */
    public interface OnProductClickListener {
        void onProductClick();
    }
    
    /**
     * 视频点击监听
     */
    public interface OnVideoClickListener {
        void onVideoClick();
    }

    /**
     * 取消点击监听
     */
    public interface OnMyCancelClickListener {
        void onMyCancelClick();
    }

    /**
     * Declared apart from the other views but bound the same way in the constructor.
     */
    private Button btn_cancel;

    public DialogCollectAdd(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_collect_add);
        tv_expert = (TextView) findViewById(R.id.tv_expert);
        tv_crop = (TextView) findViewById(R.id.tv_crop);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_product = (TextView) findViewById(R.id.tv_product);
        tv_knowledge = (TextView) findViewById(R.id.tv_knowledge);
        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_pic = (TextView) findViewById(R.id.tv_pic);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // Each handler reads its callback field at click time rather than when it is bound, so a
        // setter called after construction still takes effect.
        tv_expert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onExpertClickListener != null)
                    onExpertClickListener.onExpertClick();
            }
        });
        tv_crop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onCropClickListener != null)
                    onCropClickListener.onCropClick();
            }
        });
        tv_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (onShopClickListener != null)
                    onShopClickListener.onShopClick();
            }
        });
        tv_knowledge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onKnowledgeClickListener != null)
                    onKnowledgeClickListener.onKnowledgeClick();
            }
        });
        tv_video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onVideoClickListener != null)
                    onVideoClickListener.onVideoClick();
            }
        });
        tv_product.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onProductClickListener != null)
                    onProductClickListener.onProductClick();
            }
        });
        tv_pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onPicClickListener != null)
                    onPicClickListener.onPicClick();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only forwards the tap; the dialog stays open unless the callback dismisses it.
                if (onMyCancelClickListener != null)
                onMyCancelClickListener.onMyCancelClick();
            }
        });
    }

    /**
     * 取消事件监听
     * 
     * @param onMyCancelClickListener
     */
    public void setOnMyCancelClickListener(OnMyCancelClickListener onMyCancelClickListener) {
        // Replaces any earlier cancel callback; passing null turns cancel taps into no-ops.
        this.onMyCancelClickListener = onMyCancelClickListener;

    }

    /**
     * 专家事件监听
     * 
     * @param onExpertClickListener
     */
    public void setOnExpertClickListener(OnExpertClickListener onExpertClickListener) {
        // Like every setter here, it stores one callback and replaces the previous one.
        this.onExpertClickListener = onExpertClickListener;

    }
    /**
     * 作物事件监听
     * 
     * @param onCropClickListener
     */
    public void setOnCropClickListener(OnCropClickListener onCropClickListener) {
        this.onCropClickListener = onCropClickListener;

    }

    /**
     * 店铺事件监听
     * 
     * @param onShopClickListener
     */
    public void setOnShopClickListener(OnShopClickListener onShopClickListener) {
        this.onShopClickListener = onShopClickListener;

    }
    
    /**
     * 产品事件监听
     * 
     * @param onProductClickListener
     */
    public void setOnProductClickListener(OnProductClickListener onProductClickListener) {
        // Fired from the tv_product handler; passing null disables that entry.
        this.onProductClickListener = onProductClickListener;

    }
    
    /**
     * 知识事件监听
     * 
     * @param onKnowledgeClickListener
     */
    public void setOnKnowledgeClickListener(OnKnowledgeClickListener onKnowledgeClickListener) {
        this.onKnowledgeClickListener = onKnowledgeClickListener;

    }
    /**
     * 视频事件监听
     * 
     * @param onVideoClickListener
     */
    public void setOnVideoClickListener(OnVideoClickListener onVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener;

    }
    /**
     * 图文事件监听
     * 
     * @param onPicClickListener
     */
    public void setOnPicClickListener(OnPicClickListener onPicClickListener) {
        // Fired from the tv_pic handler; it replaces any earlier callback.
        this.onPicClickListener = onPicClickListener;

    }
    

}
