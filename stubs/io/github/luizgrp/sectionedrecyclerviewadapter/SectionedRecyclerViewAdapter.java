// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter): a
// RecyclerView.Adapter showing its sections one after another, each as an optional header row and
// its item rows. Every section has its own view types, so holders are made by the section that
// owns the row; getSectionItemViewType tells a header (VIEW_TYPE_HEADER = 0) from an item row
// (VIEW_TYPE_ITEM_LOADED), e.g. for a GridLayoutManager span lookup.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    /**
     * The library numbers this 2, with VIEW_TYPE_FOOTER as 1; here it is 1, as there is no footer
     * type.
     */
    public static final int VIEW_TYPE_ITEM_LOADED = 1;
    /** View types per section: its header and its items. */
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    /** First view type of each section, in adding order. */
    private final Map<Section, Integer> viewTypeBases = new LinkedHashMap<>();
    private final Map<Integer, Section> sectionsByViewTypeBase = new LinkedHashMap<>();
    private int nextViewTypeBase = 0;

    /** Adds a section after the others and returns the tag it is kept under. */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        sections.put(tag, section);
        int base = nextViewTypeBase;
        nextViewTypeBase += VIEW_TYPES_PER_SECTION;
        viewTypeBases.put(section, base);
        sectionsByViewTypeBase.put(base, section);
        return tag;
    }

    public void removeAllSections() {
        sections.clear();
        viewTypeBases.clear();
        sectionsByViewTypeBase.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        return viewTypeBases.get(section) + getSectionItemViewType(position);
    }

    /** VIEW_TYPE_HEADER or VIEW_TYPE_ITEM_LOADED for the row at the adapter position. */
    public int getSectionItemViewType(int position) {
        Section section = getSectionForPosition(position);
        int start = getSectionStart(section);
        // Every row but a header is VIEW_TYPE_ITEM_LOADED here; the library gives loading, failed,
        // empty or footer types by the section's state.
        return section.hasHeader() && position == start ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM_LOADED;
    }

    /** The section showing the row at the adapter position. */
    private Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return section;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }

    /** The index of the item row within its section (the header not counted). */
    private int getPositionInSection(int position) {
        Section section = getSectionForPosition(position);
        return position - getSectionStart(section) - (section.hasHeader() ? 1 : 0);
    }

    private int getSectionStart(Section wanted) {
        int start = 0;
        for (Section section : sections.values()) {
            if (section == wanted) {
                return start;
            }
            start += section.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("section not in this adapter");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int kind = viewType % VIEW_TYPES_PER_SECTION;
        Section section = sectionsByViewTypeBase.get(viewType - kind);
        if (section == null) {
            throw new IllegalStateException("no section for view type " + viewType);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        if (getSectionItemViewType(position) == VIEW_TYPE_HEADER) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, getPositionInSection(position));
        }
    }
}
