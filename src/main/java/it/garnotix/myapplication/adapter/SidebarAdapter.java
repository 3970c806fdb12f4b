/*
 * Drives the navigation drawer list. Position 0 is a header showing the user's photo and name from
 * the myPreferences shared preferences. Every later position is a menu row that takes its title
 * from navTitles and its icon from its position. Rows report clicks to the listener with their
 * adapter position. notifyHeaderChanged rebinds only the header, which re-reads the preferences,
 * so it refreshes the header after the stored photo or name change.
 */
package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.images_utils.ImagesUtil;

public class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.SidebarAdapterViewHolder> {

    /**
     * The header view type and the header position are both 0 but mean different things: one is a
     * viewType, the other a list index.
     */
    private static final int VIEW_HOLDER_TYPE_HEADER = 0;
    private static final int HEADER_POSITION = 0;
    private static final int VIEW_HOLDER_TYPE_ITEM = 1;

    private String[] navTitles;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public SidebarAdapter(String[] navTitles, OnItemClickListener listener) {
        this.navTitles = navTitles;
        this.clickListener = listener;
    }

    public void notifyHeaderChanged() {
        notifyItemChanged(HEADER_POSITION);
    }

    @Override
    public SidebarAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_HOLDER_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_header, parent, false);
        }
        // The viewType is kept in the holder so binding can branch without asking getItemViewType
        // again.
        return new SidebarAdapterViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(SidebarAdapterViewHolder holder, int position) {
        if (holder.holderId == VIEW_HOLDER_TYPE_ITEM) {
            // Row positions are shifted by one for the header: with eight titles the count is 9,
            // and position 3 shows navTitles[2] with the wallet icon.
            holder.setTitle(navTitles[position - 1]);
            // Positions past 8 fall through the switch and keep iconId 0.
            int iconId = 0;
            switch (position) {
                case 1:
                    iconId = R.drawable.ic_1_menu_home;
                    break;
                case 2:
                    iconId = R.drawable.ic_2_menu_profile;
                    break;
                case 3:
                    iconId = R.drawable.ic_3_menu_wallet;
                    break;
                case 4:
                    iconId = R.drawable.ic_4_menu_sync;
                    break;
                case 5:
                    iconId = R.drawable.ic_envelope_centered;
                    break;
                case 6:
                    iconId = R.drawable.ic_6_menu_info;
                    break;
                case 7:
                    iconId = R.drawable.ic_7_menu_send_errors;
                    break;
                case 8:
                    iconId = R.drawable.ic_8_menu_logout;
                    break;
            }
            holder.setIcon(iconId);
            // The listener is set again on every bind; a new lambda replaces the previous one on
            // the same row.
            holder.enableClickListener();
        } else {
            holder.performHeaderSetup();
        }

    }

    @Override
    public int getItemCount() {
        return navTitles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a header; this value reaches onCreateViewHolder as viewType and
        // becomes the holder's holderId.
        return position == HEADER_POSITION ? VIEW_HOLDER_TYPE_HEADER : VIEW_HOLDER_TYPE_ITEM;
    }

    // CREATE VIEWHOLDER CLASS
    class SidebarAdapterViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView textView;
        private AppCompatImageView imageView;
        private LinearLayout linearLayout;
        /**
         * Tells onBindViewHolder which setup to run. Header holders leave the three views above
         * null, so setTitle, setIcon and enableClickListener may only be called on item holders.
         */
        int holderId;

        SidebarAdapterViewHolder(View itemView, int holderIdentifier) {
            super(itemView);

            if (holderIdentifier == VIEW_HOLDER_TYPE_ITEM) {
                linearLayout = itemView.findViewById(R.id.rowId);
                textView = itemView.findViewById(R.id.rowText);
                imageView = itemView.findViewById(R.id.rowIcon);
                holderId = VIEW_HOLDER_TYPE_ITEM;
            } else {
                holderId = VIEW_HOLDER_TYPE_HEADER;
            }
        }

        void setTitle(String name) {
            textView.setText(name);
        }

        void setIcon(int drawableResource) {
            imageView.setImageResource(drawableResource);
        }

        void enableClickListener() {

            // getAdapterPosition is read at click time, not bind time, so the listener gets the
            // current position, which counts the header and so matches the numbering in
            // onBindViewHolder.
            linearLayout.setOnClickListener(v -> clickListener.onClick(getAdapterPosition()));
        }

        void performHeaderSetup() {
            // Set white circle and user photo
            ImageView whiteCircle = itemView.findViewById(R.id.sidebar_header_white_circle);
            CircleImageView circleImageView = itemView.findViewById(R.id.sidebar_header_image_view);
            // The preferences are read fresh on every header bind, so the header shows whatever
            // they hold at that moment.
            SharedPreferences globalPreferences = itemView.getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

            String userPhoto = globalPreferences.getString("userPhoto", null);

            // With no photo, the white circle and the image go back to their layout defaults, so a
            // rebound header does not keep an old photo.
            if (!TextUtils.isEmpty(userPhoto)) {
                whiteCircle.setVisibility(View.VISIBLE);
                ImagesUtil.updateImageView(userPhoto, circleImageView, 70, 70);
            } else {
                whiteCircle.setVisibility(View.INVISIBLE);
                circleImageView.setImageResource(R.drawable.image_placeholder);
            }

            // Set name and surname
            AppCompatTextView nameTextView = itemView.findViewById(R.id.nameAutoscaleTextView);
            AppCompatTextView lastNameTextView = itemView.findViewById(R.id.surnameAutoscaleTextView);

            // Missing keys give null, which TextView shows as empty text.
            String name = globalPreferences.getString("firstName", null);
            nameTextView.setText(name);

            String surname = globalPreferences.getString("lastName", null);
            lastNameTextView.setText(surname);
        }
    }
}
