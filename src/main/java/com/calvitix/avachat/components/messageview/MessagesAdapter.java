/*
 * Supplies rows for a chat message list, where each row's cell class is chosen from the row
 * object's runtime class through a table filled by registerCellClass. getView builds a cell only
 * when the list offers no view to recycle, takes it from a per-class pool when that pool has one,
 * and otherwise constructs it, passing column counts to the photo and attachment cells. Every row
 * is then bound through two update calls on the cell. Every cell this adapter creates is
 * remembered so close can shut them all down.
 */
package com.calvitix.avachat.components.messageview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.AttachmentMessageCell;
import com.calvitix.avachat.components.cell.AttachmentStatusCell;
import com.calvitix.avachat.components.cell.GameAccountStatusCell;
import com.calvitix.avachat.components.cell.MessageCell;
import com.calvitix.avachat.components.cell.PhotoMessageCell;
import com.calvitix.avachat.components.cell.PhotoStatusCell;
import com.calvitix.avachat.components.listview.Cell;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesAdapter extends ArrayAdapter<Object> {

    /**
     * Column counts handed to attachment and photo cells when they are built, so they must be set
     * before those cells are first created.
     */
    public int numColumns;
    public int photoNumColumns;

    private ACController controller;
    private int[] cellBounds;

    /**
     * Pool of unused cells per cell class; registerCellClass creates an empty list for each class.
     */
    private Map<Class,List<Cell>> registerCells;
    /**
     * Maps a message object's class to the cell class that shows it; lookups use the exact runtime
     * class, so subclasses need their own registration.
     */
    private Map<Class,Class> registerClasses;
    /**
     * Every cell built by getView, kept so close can reach it.
     */
    private List<Cell> createdCells = new ArrayList<Cell>();

    private Object cellDelegate;

    public MessagesAdapter(Context context, int[] _cellBounds, List list, Object _cellDelegate, ACController controller) {
        super(context, R.layout.cell, list);
        this.controller = controller;
        cellBounds = _cellBounds;
        registerCells = new HashMap<Class, List<Cell>>();
        registerClasses = new HashMap<Class, Class>();
        cellDelegate = _cellDelegate;
    }

    /**
     * Registering a cell class again replaces its pool with a new empty list.
     */
    public void registerCellClass(Class cellClass, Class messageClass){
        registerCells.put(cellClass, new ArrayList<Cell>());
        registerClasses.put(messageClass, cellClass);
    }

    /**
     * Reuses the first pooled cell of the class if there is one; otherwise builds a new one and
     * gives it the cell delegate. Other classes need a public constructor taking a Context and an
     * int array, and a reflection failure prints the stack trace and returns null.
     */
    private Cell getCellFromClass(Class cellClass){
        List<Cell> list = registerCells.get(cellClass);
        Cell cellView = null;
        if(list.size() > 0){
            cellView = list.get(0);
            registerCells.get(cellClass).remove(cellView);
        }else{
            try {
                if (cellClass == PhotoMessageCell.class) {
                    cellView = new PhotoMessageCell(getContext(), cellBounds, photoNumColumns);
                } else if (cellClass == AttachmentMessageCell.class) {
                    cellView = new AttachmentMessageCell(getContext(), cellBounds, numColumns);
                } else if (cellClass == AttachmentStatusCell.class) {
                    cellView = new AttachmentStatusCell(getContext(), cellBounds, numColumns);
                } else if (cellClass == PhotoStatusCell.class) {
                    cellView = new PhotoStatusCell(getContext(), cellBounds, photoNumColumns);
                } else {
                    Constructor ctor = cellClass.getConstructor(Context.class, cellBounds.getClass());
                    cellView = (Cell)ctor.newInstance(new Object[]{getContext(), cellBounds});
                }
                cellView.setDelegate(cellDelegate);
            }catch (NoSuchMethodException e){
                e.printStackTrace();
            }catch (InvocationTargetException e){
                e.printStackTrace();
            }catch (InstantiationException e){
                e.printStackTrace();
            }catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
        return cellView;
    }

    /**
     * Gives each known cell class a fixed type number from 0 to 5, so the list passes back
     * convertViews only from rows of the same cell class; an unregistered class gets 6.
     */
    public int getItemViewType(int position) {
        Object data = getItem(position);

        Class cellClass = registerClasses.get(data.getClass());

        if(cellClass == MessageCell.class){
            return 0;
        }else if(cellClass == PhotoMessageCell.class){
            return 1;
        }else if(cellClass == AttachmentMessageCell.class){
            return 2;
        }else if(cellClass == GameAccountStatusCell.class){
            return 3;
        }else if(cellClass == PhotoStatusCell.class){
            return 4;
        }else if(cellClass == AttachmentStatusCell.class){
            return 5;
        }
        return 6;
    }

    public int getViewTypeCount() {
        return 6;
    }

    /**
     * A new cell is built only when no recycled view is given; recycled or new, the row's data is
     * then bound through the two update calls.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Object data = getItem(position);
        Class cellClass = registerClasses.get(data.getClass());

        if(convertView == null){
            convertView = getCellFromClass(cellClass);
            createdCells.add((Cell)convertView);
        }

        Cell cellView = (Cell)convertView;

        cellView.runFullUpdateTimer(data);
        cellView.fastUpdateData(data);

        return convertView;
    }

    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Closes pooled cells and every cell created by getView.
     */
    public void close(){
        for(List<Cell> cell : registerCells.values()){
            for(Cell c : cell){
                c.close();
            }
        }
        for(Cell c : createdCells){
            c.close();
        }
    }
}
