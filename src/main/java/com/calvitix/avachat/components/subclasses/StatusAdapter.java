/*
 * Feeds a list of mixed items to a list as Cell views, choosing each cell class by the item's
 * runtime class. Callers register pairs of item class and cell class first; getView then looks up
 * the cell class, builds or takes a cell, and pushes the item into it. Cells are built by
 * reflection, except photo and attachment cells, which also take a column count from the public
 * fields. Every cell made here is kept so that close can shut them all down.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.chatview.FriendListView;
import com.calvitix.avachat.components.cell.AttachmentMessageCell;
import com.calvitix.avachat.components.cell.GameAccountStatusCell;
import com.calvitix.avachat.components.cell.PhotoMessageCell;
import com.calvitix.avachat.components.listview.Cell;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusAdapter extends ArrayAdapter<Object> {
    /**
     * Per cell class, a pool of spare cells that getCellFromClass takes from before building a new
     * one.
     */
    private Map<Class, List<Cell>> registerCells;
    /**
     * Maps each item's exact class to the cell class that shows it; subclasses of a registered
     * item class are not matched.
     */
    private Map<Class, Class> registerClasses;
    /**
     * Every cell built in getView, kept only so close can reach it.
     */
    private List<Cell> createdCells = new ArrayList<Cell>();
    /**
     * Read only when a new PhotoMessageCell is built, so it must be set before the first one is
     * created; cells built earlier keep their old value.
     */
    public int photoNumColumns;
    /**
     * Column count given to each new AttachmentMessageCell, under the same timing rule.
     */
    public int numColumns;
    private int[] cellBounds;
    private FriendListView friendListView;
    private ACController controller;

    public StatusAdapter(Context context, int[] cellBounds, List listCells, FriendListView friendListView, ACController controller) {
        // R.layout.cell is passed only to satisfy ArrayAdapter; getView builds its own views and
        // never inflates it.
        super(context, R.layout.cell, listCells);

        this.controller = controller;
        this.cellBounds = cellBounds;
        registerCells = new HashMap<Class, List<Cell>>();
        registerClasses = new HashMap<Class, Class>();
        this.friendListView = friendListView;
    }

    /**
     * Also resets the pool for that cell class to a new empty list, so registering it again drops
     * any spare cells.
     */
    public void registerCellClass(Class cell, Class baseClass) {
        registerCells.put(cell,new ArrayList<Cell>());
        registerClasses.put(baseClass, cell);
    }

    private Cell getCellFromClass(Class cell) {
        Cell result = null;
        // The cell class must have been registered; for an unknown class get returns null and this
        // line throws NullPointerException.
        if (registerCells.get(cell).size() > 0) {
            result = registerCells.get(cell).get(0);
            registerCells.get(cell).remove(result);
        } else {
            // On any reflection failure the stack trace is printed and null is returned, so
            // getView then adds a null cell.
            try {
                if(cell == PhotoMessageCell.class){
                    result = new PhotoMessageCell(getContext(), cellBounds, photoNumColumns);
                }
                else if (cell == AttachmentMessageCell.class){
                    result = new AttachmentMessageCell(getContext(),cellBounds,  numColumns);
                }
                else {
                    // Other cell classes need a public constructor of exactly (Context, int[]);
                    // cellBounds.getClass() resolves to int[].
                    Constructor<?> constructor = cell.getConstructor(new Class[]{Context.class, cellBounds.getClass()});
                    result = (Cell) constructor.newInstance(getContext(), cellBounds);
                }
                // Set only on newly built cells; pooled ones keep the delegate they already had.
                result.setDelegate(friendListView);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return  result;
    }

    public int getItemViewType(int position) {
        Object object = this.getItem(position);
        // For an unregistered item class the lookup yields null, which falls through to type 3.
        Class needCellClass = registerClasses.get(object.getClass());

        int type;
        // Example: an item registered to PhotoMessageCell gets type 1, while every cell class not
        // named here shares type 3.
        if( needCellClass == GameAccountStatusCell.class){
            type = 0;
        }else if( needCellClass == PhotoMessageCell.class) {
            type = 1;
        }else if (needCellClass == AttachmentMessageCell.class) {
            type = 2;
        }
        else
            type = 3;

        return type;
    }

    public int getViewTypeCount() {
        // Must stay one above the highest type returned by getItemViewType, which is 3.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cell cell;
        Object object = this.getItem(position);
        Class needCellClass = registerClasses.get(object.getClass());

        // New cells are built only when the list has no view to recycle; a recycled view is
        // refilled in place.
        if (convertView == null) {
            cell = getCellFromClass(needCellClass);
            createdCells.add(cell);
            convertView = cell;
        }
        cell = (Cell) convertView;
        // Both update calls run for new and recycled cells alike, each getting the item at this
        // position.
        cell.runFullUpdateTimer(object);
        cell.fastUpdateData(object);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Closes pooled and created cells; the adapter should not hand out views after this.
     */
    public void close() {
        for (List<Cell> list : registerCells.values()) {
            for (Cell c : list) {
                c.close();
            }
        }
        for (Cell c : createdCells) {
            c.close();
        }
    }
}
