package de.bellero.adept2.extensions.formdesigner.model.factory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Combines the undo redo functionality.
 */
public class ModelVersionManager implements Serializable{
	
	/**
	 * Together with minInsertTimeDistance, decides whether a command joins the current group or
	 * starts a new one.
	 */
	private long lastChangeTime = 0;
	
	/**
	 * The first group starts empty and stays at index 0, so undo can never step below it.
	 */
	public ModelVersionManager(){
		this.currentGroup = new UndoRedoGroup();
		undoRedoGroups.add(currentGroup);
	}
	
	//This List contains all at the moment possible undo-redo Groups
    private LinkedList<UndoRedoGroup> undoRedoGroups = new LinkedList<>();
    //The last current group (either undone or redone)
    private UndoRedoGroup currentGroup;
    //This flag is needed if there is an insert after an undo
    private boolean lastWasUndo = false;
    
    /**
     * Commands recorded within 500 ms of the previous one are merged into one group, so a single
     * user action is undone as a whole.
     */
    private long minInsertTimeDistance = 500; //ms
    
    public UndoRedoGroup getCurrentGroup() {
		return currentGroup;
	}
    
    /**
     * Adds the command to the current UndoRedoGroup if the last change happened
     * within minInsertTimeDistance, otherwise starts a new group.
     * 
     * @param cmd the command to record
     */
    public void insertDo(UndoRedoCommand cmd){
    	if(System.currentTimeMillis() - lastChangeTime > minInsertTimeDistance){
    		// Inserting after an undo drops every group after the current one, so the undone
    		// changes can no longer be redone.
    		if(lastWasUndo){
    			int index = undoRedoGroups.indexOf(currentGroup);
    			while(undoRedoGroups.size() > index+1){
    				//cut them
    				undoRedoGroups.remove(index+1);
    			}
    		}
    		currentGroup = new UndoRedoGroup();
    		undoRedoGroups.add(currentGroup);
    	}
    	currentGroup.add(cmd);
    	lastChangeTime = System.currentTimeMillis();
    	lastWasUndo = false;
    }
    
    /**
     * Steps forward to the next group and replays it; without a next group nothing happens.
     */
    public void makeRedo(){
    	int index = undoRedoGroups.indexOf(currentGroup);
    	if(index+1 < undoRedoGroups.size()){
    		currentGroup = undoRedoGroups.get(index+1);
    		currentGroup.redo();
    	}
    }
    
    /**
     * Reverts the current group, then steps back one group, so a later redo moves forward onto the
     * group just undone.
     */
    public void makeUndo(){
    	currentGroup.undo();
    	int index = undoRedoGroups.indexOf(currentGroup);
    	if(index-1 >= 0){
    		currentGroup = undoRedoGroups.get(index-1);
    	}
    	lastWasUndo = true;
    }
	
	public class UndoRedoGroup implements Serializable{
	    //for changes within one insert action
		private LinkedList<UndoRedoCommand> list = new LinkedList<>();
		public boolean add(UndoRedoCommand e) {
			return list.add(e);
		}
		public void clear() {
			list.clear();
		}
		public UndoRedoCommand remove() {
			return list.remove();
		}
		
		public void redo(){
			for(UndoRedoCommand cmd : list){
				cmd.redo();
			}
		}
		
		public void undo(){
			for(Iterator<UndoRedoCommand> it = list.descendingIterator(); it.hasNext();){
				it.next().undo();
			}
		}
		
	}
	
    public interface UndoRedoCommand{
    	public void redo();
    	public void undo();
    }
}
