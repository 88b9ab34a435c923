package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds all items in worklistItems plus four derived structures kept in step with it: itemIndex by
 * item ID, groupingItems and groupItems by group ID, and displayedItems for the current
 * aggregation mode. Public reads take the read lock of updateLock and public writes the write
 * lock.
 */
public class DefaultWorklist<T_WorklistItem extends WorklistItem> extends SerialisableUserAttributeContainer
    implements Worklist<T_WorklistItem> {
  private static final long                     serialVersionUID = -3891656474867801419L;

  protected transient Logger                    logger           = LoggerTools.getLogger(this);

  protected UUID                                worklistID;
  protected QualifiedAgent                      agent;

  protected List<T_WorklistItem>                worklistItems;
  protected Map<UUID, T_WorklistItem>           itemIndex;
  protected Map<UUID, T_WorklistItem>           groupingItems;
  protected Map<UUID, List<T_WorklistItem>>     groupItems;
  /**
   * Never serialised; readObject always recomputes it from worklistItems and aggregateGroups.
   */
  protected transient List<T_WorklistItem>      displayedItems;
  protected boolean                             aggregateGroups;
  /**
   * Transient and therefore recreated in readObject. A deserialised instance would otherwise have
   * no lock.
   */
  protected transient ReentrantReadWriteLock    updateLock       = new ReentrantReadWriteLock();
  protected long                                revision;
  /**
   * Combined with revision into the WorklistRevision returned by getRevision.
   */
  protected long                                initDate         = 0;
  /**
   * Per-thread sink for index problems found during updates. It is filled only when the calling
   * thread has set a list.
   */
  protected transient ThreadLocal<List<String>> updProblems      = new ThreadLocal<>();


  /** Only for serialization */
  DefaultWorklist() {
  }

  /**
   * Constructor for DefaultWorklist.
   *
   * @param worklistID
   *          UUID of the worklist
   * @param agent
   *          agent of the worklist
   * @param worklistItems
   *          all worklist item of this worklist
   * @param initDate
   *          initialisation date of this worklist
   * @param revision
   *          revision of this instance
   * @param userAttributes
   *          user-defined attributes
   */
  protected DefaultWorklist(
      UUID worklistID,
      QualifiedAgent agent,
      List<T_WorklistItem> worklistItems,
      long initDate,
      long revision,
      Map<String, String> userAttributes
      ) {
    super(userAttributes);
    this.worklistID = worklistID;
    this.agent = agent;
    // Copies the list, so later changes to the caller's list do not reach this worklist.
    this.worklistItems = new ArrayList<>(worklistItems);
    this.itemIndex = createItemIndex(worklistItems);
    Pair<Map<UUID, T_WorklistItem>, Map<UUID, List<T_WorklistItem>>> pair = readGroups(worklistItems);
    this.groupingItems = pair.getFirst();
    this.groupItems = pair.getSecond();
    // aggregateGroups is still false here, so the flat view without grouping items is built.
    this.displayedItems = removeGroupingItems(worklistItems);
    this.revision = revision;
    this.initDate = initDate;
  }

  protected Map<UUID, T_WorklistItem> createItemIndex(List<T_WorklistItem> items) {
    // With duplicate IDs the later item wins.
    Map<UUID, T_WorklistItem> ret = new HashMap<>(items.size());
    for (T_WorklistItem item: items) {
      ret.put(item.getID(), item);
    }
    return ret;
  }

  @Override
  public UUID getID() {
    return worklistID;
  }

  @Override
  public QualifiedAgent getAgent() {
    return agent;
  }

  @Override
  public WorklistRevision getRevision() {
    updateLock.readLock().lock();
    try {
      return new DefaultWorklistRevision(initDate, revision);
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public T_WorklistItem getWorklistItem(UUID itemID) {
    updateLock.readLock().lock();
    try {
      return itemIndex.get(itemID);
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public T_WorklistItem getGroupingWorklistItem(UUID groupId) {
    updateLock.readLock().lock();
    try {
      return groupingItems.get(groupId);
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public List<T_WorklistItem> getWorklistItems() {
    updateLock.readLock().lock();
    try {
      // Returns a copy, so callers can iterate after the read lock is released.
      return new ArrayList<> (displayedItems);
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public List<T_WorklistItem> getWorklistItemGroup(UUID groupId) {
    updateLock.readLock().lock();
    try {
      // null for an unknown group ID; otherwise a copy of the member list.
      List<T_WorklistItem> ret = groupItems.get(groupId);
      if (ret != null) {
        ret = new ArrayList<>(ret);
      }
      return ret;
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public boolean getAggregateGroups() {
    updateLock.readLock().lock();
    try {
      return aggregateGroups;
    } finally {
      updateLock.readLock().unlock();
    }
  }

  @Override
  public void setAggregateGroups(boolean aggregate) {
    updateLock.writeLock().lock();
    try {
      // Only a real mode change rebuilds displayedItems. The rebuild starts from worklistItems, so
      // global order is kept.
      if (aggregateGroups != aggregate) {
        aggregateGroups = aggregate;
        if (aggregate) {
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "Aggregating groups by removing group items from worklist %s. Resulting displayed worklist: %s";
            msg = String.format(msg, getID(), displayedItems);
            logger.finest(msg);
          }
          displayedItems = removeGroupItems(worklistItems);
        } else {
          displayedItems = removeGroupingItems(worklistItems);
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "Flattening groups by removing grouping items from worklist %s. Resulting displayed worklist: %s";
            msg = String.format(msg, getID(), displayedItems);
            logger.finest(msg);
          }
        }
      }
    } finally {
      updateLock.writeLock().unlock();
    }
  }

  @Override
  public List<T_WorklistItem> getWorklistItemsFlat(boolean includeGroupingItems) {
    updateLock.readLock().lock();
    try {
      List<T_WorklistItem> ret = new ArrayList<>(worklistItems);
      if (! includeGroupingItems) {
        // Removal uses the items' equals, not their IDs.
        ret.removeAll(groupingItems.values());
      }
      if (logger.isLoggable(Level.FINEST)) {
        String msg = "Retrieving flat items for worklist %s%s: %s";
        msg = String.format(msg, getID(), includeGroupingItems ? " including group items" : "", ret);
        logger.finest(msg);
      }
      return ret;
    } finally {
      updateLock.readLock().unlock();
    }
  }

  /**
   * <p>Adds an item to the list of worklist items of this worklist
   * and updates all indexes in this worklist, i.e.:</p>
   * <ul><li>{@link #itemIndex}</li>
   * <li>{@link #displayedItems} (if item is root)</li>
   * <li>{@link #groupingItems} (if item is grouping item)</li>
   * <li>{@link #groupItems} (if item has group, even for grouping items)</li></ul>
   * @param item which should be added
   * @param type the update type of the item which should be added
   * @return true, if item is also added to displayed items, otherwise false
   */
  protected boolean addItemInclIndexes(T_WorklistItem item, WorklistConstants.WorklistItemUpdateType type) {
    worklistItems.add(item);
    itemIndex.put(item.getID(), item);
    // Aggregated mode hides group members and shows grouping items; flat mode does the reverse. An
    // item that is both grouping and member is hidden in either mode.
    boolean hidden = (aggregateGroups && isGroupItem(item)) || (! aggregateGroups && isGroupingItem(item));
    if (! hidden) {
      displayedItems.add(item);
    }
    UUID groupId = null;
    boolean groupingItem = false;
    if (isGroupingItem(item)) {
      groupingItem = true;
      GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
      groupId = gar.getGroupId();
      groupingItems.put(groupId, item);
      // An existing member list is kept, since members may have been added before their grouping
      // item arrived.
      boolean containsKey = groupItems.containsKey(groupId);
      if (! containsKey) {
        groupItems.put(groupId, new ArrayList<>());
      }
      if (logger.isLoggable(Level.FINER)) {
        String msg = "When adding item '%s' (group '%s') to worklist %s, the group items index has %sbeen changed.";
        msg = String.format(msg, item, groupId, getID(), containsKey ? "not " : "");
        logger.finer(msg);
      }
    }
    if (isGroupItem(item)) {
      groupId = item.getGroupId();
      // A member may arrive before its grouping item, so the group list is created on demand.
      List<T_WorklistItem> group = groupItems.computeIfAbsent(groupId, k -> new ArrayList<>());
      group.add(item);
    }
    if (logger.isLoggable(Level.FINEST)) {
      StringBuilder sb = new StringBuilder("Added item '").append(item);
      sb.append("' (state ").append(type);
      sb.append(") to worklist ").append(worklistID).append(".");
      if (groupId != null) {
        sb.append(" This is a group");
        if (groupingItem) {
          sb.append("ing");
        }
        sb.append(" item with group ID ").append(groupId).append(".");
      }
      if (hidden) {
        sb.append(" It is not added to the list of displayed items since it is currently ");
        if (aggregateGroups) {
          sb.append("aggregated.");
        } else {
          sb.append("hidden.");
        }
      } else {
        sb.append(" Also added to the list of displayed items.");
      }
      logger.finest(sb.toString());
    }
    return ! hidden;
  }

  /**
   *
   * <p>Updates an item in the list of worklist items of this worklist
   * and all indexes in this worklist, i.e.:</p>
   * <ul><li>{@link #itemIndex}</li>
   * <li>{@link #displayedItems} (if item is root)</li>
   * <li>{@link #groupingItems} (if item is grouping item)</li>
   * <li>{@link #groupItems} (if item has group, even for grouping items)</li></ul>
   *
   * @param oldItem old worklist item, which should be replaced
   * @param newItem new worklist item
   * @param type the update type of the item which should be added
   * @return [0]: Boolean indicating whether the old item was NOT in the current index of this worklist, i.e., whether the index is inconsistent
   * [1]: Boolean indicating whether the item was updated in the list of displayed items as well
   */
  protected Pair<Boolean, Boolean> updateItemInclIndexes(
      T_WorklistItem oldItem,
      T_WorklistItem newItem,
      WorklistConstants.WorklistItemUpdateType type
      ) {
    int index = -1;
    boolean inconsistent = false;
    boolean affectedDisplayed = false;
    // There is no break, so with duplicate IDs the last match is the one replaced.
    for (int i = 0; worklistItems.size() > i; i ++) {
      if (oldItem.getID().equals(worklistItems.get(i).getID())) {
        index = i;
      }
    }
    // If the old item is not found, no list or index is changed. The result only reports the
    // inconsistency through its first element.
    if (index < 0) {
      String msg = "Worklist %s (agent: %s) should change old worklist item '%s' to new worklist item '%s' with update type %s. "
          + "However, the old worklist item was not found in the current items of this worklist. Adding the item instead.";
      msg = String.format(msg, getID(), getAgent(), oldItem.getID(), newItem.getID(), type.name());
      logger.warning(msg);
      inconsistent = true;
    } else {
      worklistItems.set(index, newItem);
      itemIndex.put(newItem.getID(), newItem);
      boolean hidden = (aggregateGroups && isGroupItem(newItem)) || (! aggregateGroups && isGroupingItem(newItem));
      // displayedItems keeps the order of worklistItems but skips hidden items, so an item's
      // displayed position is never above its position in worklistItems. Example: the item at
      // index 5 with two hidden items before it sits at displayed index 3, so the search starts at
      // 5 clamped to the list end and runs downward. With an empty displayed list the index
      // becomes -1 and the search is skipped.
      index = Math.min(index, displayedItems.size() - 1);
      // Replace item in list of displayed items if it is not hidden
      if (! hidden) {
        /*
         * Note: There is a little trick to make this more efficient:
         * We iterate downward in the list from the current index of the item in the global list.
         * After all, if the item was added to the items list but not to the displayed items,
         * (e.g., because it was an inner group member up to now), the current index in the global
         * list might be higher than the last index in the displayed.
         */
        for (int i = index; i >= 0; i --) {
          if (newItem.getID().equals(displayedItems.get(i).getID())) {
            displayedItems.set(i, newItem);
            affectedDisplayed = true;
           break;
          }
        }
        if (! affectedDisplayed && logger.isLoggable(Level.INFO)) {
          String msg = "The updated item '%s' is not hidden in worklist %s but it was not found in the displayed items '%s'."
              + " Therefore the displayed items are rebuilt. The item was searched from index %,d to 0.";
          msg = String.format(msg, newItem, getID(), displayedItems, index);
          logger.info(msg);
        }
        if (! affectedDisplayed) {
          displayedItems = aggregateGroups ? removeGroupItems(worklistItems) : removeGroupingItems(worklistItems);
          affectedDisplayed = true;
        }
      } else {
        affectedDisplayed = displayedItems.removeIf(d -> newItem.getID().equals(d.getID()));
      }
      // groupId stays null for plain members, so the FINEST message below mentions a group only
      // for grouping items.
      UUID groupId = null;
      boolean groupingItem = false;
      // Remove, replace or add item in grouping items of this worklist
      if (isGroupingItem(newItem)) {
        // A grouping item keeps or takes over the groupingItems slot. If the item stops being a
        // grouping item, its old slot is freed.
        groupingItem = true;
        GroupActivityReference gar = (GroupActivityReference) newItem.getActivityReference();
        groupId = gar.getGroupId();
        groupingItems.put(groupId, newItem);
      } else if (isGroupingItem(oldItem)) {
        GroupActivityReference gar = (GroupActivityReference) oldItem.getActivityReference();
        groupId = gar.getGroupId();
        groupingItems.remove(groupId);
      }
      // Remove, replace or add item in group items of this worklist
      boolean groupChanged = updateGroupOfItem(newItem, oldItem.getGroupId());
      // When the group ID is kept, the old item must be replaced inside its group list. A missing
      // group or a missing entry triggers a full rebuild from worklistItems, which already holds
      // the new item at this point, and then a second lookup.
      if (! groupChanged && isGroupItem(newItem)) {
        // We kept the group
        List<T_WorklistItem> group = groupItems.get(newItem.getGroupId());
        if (group == null) {
          // group not existing
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s'. Rebuilding index.";
            msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
            logger.fine(msg);
            List<String> probs = updProblems.get();
            if (probs != null) {
              probs.add(msg);
            }
          }
          // Rebuilds every derived index, including displayedItems for the current mode, from
          // worklistItems as the single source of truth.
          itemIndex = createItemIndex(worklistItems);
          Pair<Map<UUID, T_WorklistItem>, Map<UUID, List<T_WorklistItem>>> pair = readGroups(worklistItems);
          this.groupingItems = pair.getFirst();
          this.groupItems = pair.getSecond();
          if (aggregateGroups) {
            this.displayedItems = removeGroupItems(worklistItems);
          } else {
            this.displayedItems = removeGroupingItems(worklistItems);
          }
          group = groupItems.get(newItem.getGroupId());
        }
        if (group != null) {
          // group still existing
          int indexOf = group.indexOf(oldItem);
          if (indexOf < 0) {
            // old item was not in group => rebuild
            if (logger.isLoggable(Level.FINE)) {
              String msg = "Group %s does not contain (old) item '%s' when updating worklist %s to (new) item '%s'. Rebuilding index.";
              msg = String.format(msg, newItem.getGroupId(), oldItem, getID(), newItem);
              logger.fine(msg);
              List<String> probs = updProblems.get();
              if (probs != null) {
                probs.add(msg);
              }
            }
            itemIndex = createItemIndex(worklistItems);
            Pair<Map<UUID, T_WorklistItem>, Map<UUID, List<T_WorklistItem>>> pair = readGroups(worklistItems);
            this.groupingItems = pair.getFirst();
            this.groupItems = pair.getSecond();
            if (aggregateGroups) {
              this.displayedItems = removeGroupItems(worklistItems);
            } else {
              this.displayedItems = removeGroupingItems(worklistItems);
            }
            group = groupItems.get(newItem.getGroupId());
          }
          if (group != null) {
            // group still existing
            indexOf = group.indexOf(oldItem);
            if (indexOf >= 0) {
              group.set(indexOf, newItem);
            } else {
              // this should never happen
              String msg = "Group %s does not contain (old) item '%s' when updating worklist %s to (new) item '%s' even after rebuilding index for group. "
                  + "This is a serious problem. Please restart your application.";
              msg = String.format(msg, newItem.getGroupId(), oldItem, getID(), newItem);
              logger.severe(msg);
              List<String> probs = updProblems.get();
              if (probs != null) {
                probs.add(msg);
              }
            }
          } else {
            // this should never happen
            String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s' even after rebuilding index for group."
                + " This is a serious problem. Please restart your application.";
            msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
            logger.severe(msg);
            List<String> probs = updProblems.get();
            if (probs != null) {
              probs.add(msg);
            }
          }
        } else {
          // this should never happen
          String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s' even after rebuilding index for grouping item."
              + " This is a serious problem. Please restart your application.";
          msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
          logger.severe(msg);
          List<String> probs = updProblems.get();
          if (probs != null) {
            probs.add(msg);
          }
        }
      }
      if (logger.isLoggable(Level.FINEST)) {
        StringBuilder sb = new StringBuilder("Updated item '").append(newItem);
        sb.append("' (state ").append(type);
        sb.append(") in worklist ").append(worklistID).append(".");
        if (groupId != null) {
          sb.append(" This is a group");
          if (groupingItem) {
            sb.append("ing");
          }
          sb.append(" item with group ID ").append(groupId).append(".");
        }
        if (affectedDisplayed) {
          sb.append(" It is also updated in list of displayed items.");
        } else {
          sb.append(" It is not updated in list of displayed items since it is currently ");
          if (hidden) {
            if (aggregateGroups) {
              sb.append("aggregated.");
            } else {
              sb.append("hidden.");
            }
          } else {
            sb.append("not on the displayed list although it should be.");
          }
        }
        logger.finest(sb.toString());
      }
    }
    return new Pair<> (inconsistent, affectedDisplayed);
  }

  /**
   * Changes the group of a worklist item, both in the items which are in a group
   * and for grouping items as well. If the group is kept, nothing is done.
   * @param item the worklist item whose group has changed
   * @param oldGroupId the ID of the old group (or null if it was not in a group before)
   * @return true iff the groups were different with oldGroupId and the new group (before and after update) of the item
   */
  protected boolean updateGroupOfItem(
      T_WorklistItem item,
      UUID oldGroupId
      ) {
    UUID newGroupId = item.getGroupId();
    // Only handle stuff when group really changed
    boolean groupIdChanged =
        (oldGroupId == null && newGroupId != null)
        || (oldGroupId != null && ! oldGroupId.equals(newGroupId));
    if (groupIdChanged) {
      if (logger.isLoggable(Level.FINER)) {
        String msg = "Updating group of item '%s' in worklist %s from %s to %s.";
        msg = String.format(msg, item, getID(), oldGroupId, newGroupId);
        logger.finer(msg);
      }
      // Remove item from old group items
      if (oldGroupId != null) {
        List<T_WorklistItem> group = groupItems.get(oldGroupId);
        // the old group may already have been removed together with its grouping item
        if (group != null) {
          group.remove(item);
        }
      }
      // Add item to new group items
      if (newGroupId != null) {
        List<T_WorklistItem> group = groupItems.computeIfAbsent(newGroupId, k -> new ArrayList<>());
        group.add(item);
      }
    }
    return groupIdChanged;
  }

  /**
   *
   * <p>Removes an item from the list of worklist items of this worklist
   * and updates all indexes in this worklist, i.e.:</p>
   * <ul><li>{@link #itemIndex}</li>
   * <li>{@link #displayedItems} if item was a root</li>
   * <li>{@link #groupingItems} if item was a grouping item</li>
   * <li>{@link #groupItems} if item was in a group, even if it was a grouping item</li></ul>
   *
   * @param item worklist item, which should be removed from this worklist
   * @param type the update type of the item which should be removed
   * @return [0]: Boolean indicating whether the old item was in the current index of this worklist
   * [1]: Boolean indicating whether the item was removed from the list of displayed items as well
   */
  protected Pair<Boolean, Boolean> removeItemInclIndexes(
      T_WorklistItem item,
      WorklistConstants.WorklistItemUpdateType type
      ) {
    boolean affectedDisplayed = false;
    // This method takes the write lock itself, unlike the add and update methods.
    updateLock.writeLock().lock();
    boolean removed;
    try {
      UUID itemId = item.getID();
      if (logger.isLoggable(Level.FINE)) {
        String msg = "Removing worklist item '%s' from worklist %s.";
        logger.fine(String.format(msg, itemId, getID()));
      }
      boolean remInd = itemIndex.remove(item.getID()) != null;
      boolean remItems = worklistItems.remove(item);
      // A mismatch between the ID index and the item list only triggers a warning. The item counts
      // as removed if either structure held it, so the derived indexes are still cleaned.
      if (remInd ^ remItems) {
        String msg = "Worklist %s (agent: %s) should remove worklist item '%s' with update type %s. "
            + "However, the worklist item was %sfound in the index cache but %sin the current items of this worklist.";
        msg = String.format(msg, getID(), getAgent(), item.getID(), type.name(),
            remInd ? "" : "not ", remItems ? "" : "not ");
        logger.warning(msg);
      }
      removed = remInd || remItems;
      if (removed) {
        // Hidden status is judged with the current mode. A hidden item is expected to be absent
        // from displayedItems.
        boolean hidden = (aggregateGroups && isGroupItem(item)) || (! aggregateGroups && isGroupingItem(item));
        if (! hidden) {
          for (Iterator<T_WorklistItem> it = displayedItems.iterator(); it.hasNext(); ) {
            if (item.getID().equals(it.next().getID())) {
              it.remove();
              affectedDisplayed = true;
              break;
            }
          }
          if (! affectedDisplayed && logger.isLoggable(Level.INFO)) {
            String msg = "The removed item '%s' is not hidden in worklist %s but it was not found in the displayed items '%s'."
                + " Therefore the displayed items are not updated.";
            msg = String.format(msg, item, getID(), displayedItems);
            logger.info(msg);
          }
        }
        // Removes the member by the item's equals; a missing group is only logged.
        if (isGroupItem(item)) {
          List<T_WorklistItem> group = groupItems.get(item.getGroupId());
          String msg;
          if (group != null) {
            group.remove(item);
            msg = "Removed item '%2$s' from group %1$s on worklist %3$s.";
          } else {
            msg = "Group %1$s not found when removing item '%2$s' from worklist %3$s.";
          }
          if (logger.isLoggable(Level.FINER)) {
            msg = String.format(msg, item.getGroupId(), item, getID());
            logger.finer(msg);
          }
        }
        if (isGroupingItem(item)) {
          GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
          List<T_WorklistItem> remGroup = null;
          // The two-argument remove drops the entry only if it still maps to this exact item. A
          // newer grouping item registered for the same group ID keeps its entry, and its member
          // list is dropped only when this entry really was removed.
          boolean remGrouping = groupingItems.remove(gar.getGroupId(), item);
          if (remGrouping) {
            remGroup = groupItems.remove(gar.getGroupId());
          }
          if (logger.isLoggable(Level.FINER)) {
            String msg = "When removing grouping item '%s' (group %s) from worklist %s"
                + " the grouping items index was %schanged and the group items index was %schanged.";
            msg = String.format(msg, item, gar.getGroupId(), getID(), remGrouping ? "" : "not ", remGroup == null ? "not " : "");
            logger.finer(msg);
          }
        }
        if (logger.isLoggable(Level.FINEST)) {
          StringBuilder sb = new StringBuilder("Removed item '").append(item);
          sb.append("' (state ").append(type);
          sb.append(") from worklist ").append(worklistID);
          sb.append(" from ");
          if (remItems) {
            sb.append("items");
            if (remInd) {
              sb.append(" and index.");
            } else {
              sb.append(" only.");
            }
          } else {
            sb.append("index only.");
          }
          if (affectedDisplayed) {
            sb.append(" Also removed from list of displayed items.");
          } else {
            sb.append(" Not removed from list of displayed items since ");
            if (hidden) {
              if (aggregateGroups) {
                sb.append("aggregated.");
              } else {
                sb.append("hidden.");
              }
            } else {
              sb.append("not on the list of displayed items although it should be.");
            }
          }
          logger.finest(sb.toString());
        }
      } else {
        if (logger.isLoggable(Level.FINEST)) {
          StringBuilder sb = new StringBuilder("Not removed item '").append(item);
          sb.append("' (state ").append(type);
          sb.append(") from worklist ").append(worklistID).append(" since it is not on the worklist.");
          logger.finest(sb.toString());
        }
      }
    } finally {
      updateLock.writeLock().unlock();
    }
    return new Pair<> (removed, affectedDisplayed);
  }

  /**
   * Returns all items of {@code items} which are not a grouping item,
   * i.e. removes all grouping items from the given list.
   * @param items some worklist items, can be grouping or normal items
   * @return a <b>new</b> list of worklist items from {@code items} without grouping items,
   * i.e., only normal worklist items
   */
  protected List<T_WorklistItem> removeGroupingItems(
      List<T_WorklistItem> items
      ) {
    List<T_WorklistItem> ret = new ArrayList<>(items.size());
    for (T_WorklistItem item: items) {
      if (! isGroupingItem(item)) {
        ret.add(item);
      }
    }
    return ret;
  }

  /**
   * Returns all items of {@code items} which are not a group item,
   * i.e. removes all group items from the given list.
   * @param items some worklist items, can be grouping or normal items
   * @return a <b>new</b> list of worklist items from {@code items} without group items,
   * i.e., only "big" worklist items (aggregations)
   */
  protected List<T_WorklistItem> removeGroupItems(
      List<T_WorklistItem> items
      ) {
    List<T_WorklistItem> ret = new ArrayList<>(items.size());
    for (T_WorklistItem item: items) {
      if (! isGroupItem(item)) {
        ret.add(item);
      }
    }
    return ret;
  }

  //////////////////////////////////////////////////////////////////////////////
  //                            Utility methods                               //
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean equals(Object obj) {
    return Worklist.equals(this, obj);
  }

  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(Worklist.class);
    // Only the worklist ID is hashed, so the hash does not change when items are added, updated or
    // removed.
    hash.feed(getID());
    return hash.hashCode();
  }

  /**
   * Reads all groups and grouping items of a given sub worklist. 
   * @param items group items
   * @return a pair consisting of (1) Map mapping the Group IDs to the corresponding grouping items
   * (2) Map mapping the Group IDs to the items of the corresponding group
   */
  protected Pair<Map<UUID, T_WorklistItem>, Map<UUID, List<T_WorklistItem>>> readGroups(Collection<T_WorklistItem> items) {
    // A grouping item that also has a group ID lands in both maps.
    Map<UUID, T_WorklistItem> groupings = new HashMap<>();
    Map<UUID, List<T_WorklistItem>> groups = new HashMap<>();
    for (T_WorklistItem item : items) {
      UUID groupId = item.getGroupId();
      if (groupId != null) {
        List<T_WorklistItem> currGroup;
        if (! groups.containsKey(groupId)) {
          currGroup = new ArrayList<>();
          groups.put(groupId, currGroup);
        } else {
          currGroup = groups.get(groupId);
        }
        currGroup.add(item);
      }
      // This checks the reference class, while isGroupingItem checks the type string. The casts to
      // GroupActivityReference elsewhere rely on both agreeing.
      if (item.getActivityReference() instanceof GroupActivityReference) {
        groupings.put(((GroupActivityReference) item.getActivityReference()).getGroupId(), item);
      }
    }
    return new Pair<> (groupings, groups);
  }

  /**
   * Returns true if the Type of {@code item} is GroupActivityReference.
   *
   * @param item
   *          WorklistItem
   * @return true if {@code item} is a GroupActivityReference.
   */
  protected boolean isGroupingItem(WorklistItem item) {
    // Grouping status comes from the reference type string, not from the class of the reference.
    return "de.bellero.ActivityGroupReference".equals(item.getActivityReference().getActivityReferenceType());
  }

  /**
   * Returns true if {@code item} belongs to a group, i.e. has a group ID.
   *
   * @param item
   *          WorklistItem
   * @return true if {@code item} has a group ID.
   */
  protected boolean isGroupItem(WorklistItem item) {
    // Any non-null group ID makes an item a group member, even when it is a grouping item itself.
    if (item.getGroupId() != null) {
      return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  //                     Custom serialization handling                        //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * @param out the stream to write the object to
   * @throws IOException Includes any I/O exceptions that may occur
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The read lock keeps writers from changing the lists while they are written to the stream.
    updateLock.readLock().lock();
    try {
      out.defaultWriteObject();
    } finally {
      updateLock.readLock().unlock();
    }
  }

  /**
   * @param in the stream to read data from in order to restore the object
   * @throws IOException if I/O errors occur
   * @throws ClassNotFoundException If the class for an object being
   * restored cannot be found.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Transient fields are recreated before anything else, since defaultReadObject leaves them
    // null.
    logger = LoggerTools.getLogger(this);
    updateLock = new ReentrantReadWriteLock();
    updProblems = new ThreadLocal<>();
    in.defaultReadObject();
    // If the stream carries no index, it is derived from worklistItems.
    if (itemIndex == null) {
      itemIndex = createItemIndex(worklistItems);
    }
    if (groupingItems == null) {
      Pair<Map<UUID, T_WorklistItem>, Map<UUID, List<T_WorklistItem>>> pair = readGroups(worklistItems);
      this.groupingItems = pair.getFirst();
      this.groupItems = pair.getSecond();
    }
    // displayedItems is transient, so it is always derived from the restored mode.
    if (aggregateGroups) {
      displayedItems = removeGroupItems(worklistItems);
    } else {
      displayedItems = removeGroupingItems(worklistItems);
    }
  }
}
