/*
 * A Swing list of MetaCheckBox entries, each backed by a PatchCollection, that tracks per group
 * which collections conflict and derives each box's state from a target file. setupConflicts must
 * run after the model is set, because update and the click handler both read the conflict map it
 * builds. update asks each patch whether it is already applied to the file, then sets CHECK, ARROW
 * or SQUARE and the selection. Left clicks then toggle a box and adjust its conflicting boxes.
 * getSelectedPatches and getUnselectedPatches read the resulting selection back out as lists of
 * collections.
 */
package de.prineria.homm5.patcher.gui.component;

import de.prineria.homm5.patcher.gui.FileNotRecognisedException;
import de.prineria.homm5.patcher.gui.Patch;
import de.prineria.homm5.patcher.gui.PatchCollection;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CheckBoxList extends JList<MetaCheckBox>
{

    private static final long serialVersionUID = 1L;

    /**
     * Returns the MetaCheckBox itself as the cell component, so what is painted is the box's own
     * selected state, not the list's selection.
     */
    protected class CellRenderer implements ListCellRenderer<MetaCheckBox>
    {

        
        public CellRenderer() {
        
        }

        public Component getListCellRendererComponent(
                                                      JList<? extends MetaCheckBox> list, // the list
                                                      MetaCheckBox checkbox, // value to display
                                                      int index, // cell index
                                                      boolean isSelected, // is the cell selected
                                                      boolean cellHasFocus) // the list and the cell have the focus
        {
            // Enabled boxes use the list's selection foreground whether or not the row is
            // selected.
            if(checkbox.isEnabled()) {
                checkbox.setForeground(getSelectionForeground());
            }                                       
            else {
               checkbox.setForeground(UIManager.getColor("CheckBox.disabledText"));
            }
            // Entries without patches are shown only as a label in the disabled colour;
            // setupConflicts, update and both getters skip them.
            if (checkbox.getPatches() == null)
            {
                JLabel label = new JLabel(checkbox.getText());
                label.setToolTipText(checkbox.getToolTipText());
                label.setFont(getFont());
                label.setForeground(UIManager.getColor("CheckBox.disabledText"));
                return label;
            }
            checkbox.setFont(getFont());
            checkbox.setFocusPainted(false);
            return checkbox;
        }
    }

    protected static Border       noFocusBorder        = new EmptyBorder(1, 1, 1, 1);
    /**
     * Keyed by box, then by group, listing the boxes it conflicts with there; addConflict stores
     * each pair in both directions.
     */
    private Map<MetaCheckBox, Map<String, List<MetaCheckBox>>> conflicts = new HashMap<>();
    /**
     * Receives clicks other than the left button on enabled boxes; each addDialogListener call
     * replaces the previous listener.
     */
    private MouseListener mouseListener;

    public void addConflict(MetaCheckBox metaCheckBox, MetaCheckBox conflicted, String group) {
        System.out.println("Conflict detected for " + group + ": " + metaCheckBox.getText() + " <-> "
                + conflicted.getText());
        // Recording both directions lets a lookup from either box find the other.
        addOneWayConflict(metaCheckBox, conflicted, group);
        addOneWayConflict(conflicted, metaCheckBox, group);
    }

    /**
     * Creates the per-box and per-group containers lazily, then appends; duplicates are not
     * filtered, so adding the same pair twice lists it twice.
     */
    private void addOneWayConflict(MetaCheckBox metaCheckBox, MetaCheckBox conflicted, String group) {
        Map<String, List<MetaCheckBox>> conflictedByThis;
        if(conflicts.containsKey(metaCheckBox)) {
            conflictedByThis = conflicts.get(metaCheckBox);
        } else {
            conflictedByThis = new HashMap<String, List<MetaCheckBox>>();
            conflicts.put(metaCheckBox, conflictedByThis);
        }

        List<MetaCheckBox> conflictedByThisGroup;
        if(conflictedByThis.containsKey(group)) {
            conflictedByThisGroup = conflictedByThis.get(group);
        } else {
            conflictedByThisGroup = new ArrayList<>();
            conflictedByThis.put(group, conflictedByThisGroup);
        }

        conflictedByThisGroup.add(conflicted);
    }

    /**
     * Returns the stored list itself when present, so changing it changes the map; a missing box
     * or group yields a fresh empty list.
     */
    public List<MetaCheckBox> getConflicts(MetaCheckBox metaCheckBox, String group) {
        if(conflicts.containsKey(metaCheckBox)) {
            Map<String, List<MetaCheckBox>> conflictedByThis = conflicts.get(metaCheckBox);
            if(conflictedByThis.containsKey(group)) {
                return conflictedByThis.get(group);
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }

    }

    public boolean hasConflicts(MetaCheckBox metaCheckBox, String group) {
        return !getConflicts(metaCheckBox, group).isEmpty();
    }

    public CheckBoxList() {
        super();
        setCellRenderer(new CellRenderer());
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // locationToIndex gives -1 for an empty list; otherwise a click below the last row
                // maps to the nearest index.
                int index = locationToIndex(e.getPoint());
                if (index != -1) {
                    MetaCheckBox checkbox = getModel().getElementAt(index);
                    if(checkbox.isEnabled()) {
                        if (e.getButton() == MouseEvent.BUTTON1)
                        {
                            // A left click toggles the box. Each conflict in its current group
                            // follows it only when the two collections contain each other in that
                            // group; otherwise that conflict is cleared. For example, if A and B
                            // contain each other, selecting A selects B. If not, selecting A
                            // deselects B, and deselecting A deselects B too.
                            boolean selected = !checkbox.isSelected();
                            checkbox.setSelected(selected);
                            for (MetaCheckBox conflicted : getConflicts(checkbox, checkbox.getGroup())) {
                                if (conflicted.getPatches().contains(checkbox.getPatches(), checkbox.getGroup())
                                        && checkbox.getPatches().contains(conflicted.getPatches(), checkbox.getGroup()))
                                {
                                    conflicted.setSelected(selected);
                                }
                                else
                                {
                                    conflicted.setSelected(false);
                                }
                            }
                        }
                        else
                        {
                            if (mouseListener != null)
                            {
                                // Other buttons get a synthetic event whose source is the clicked
                                // box, so the listener can tell which entry was hit; all other
                                // fields are zero.
                                MouseEvent f = new MouseEvent(checkbox, 0, 0, 0, 0, 0, 0, 0, 0, false, 0);
                                mouseListener.mouseClicked(f);
                            }
                        }
                    }
                    // Needed because toggling a box changes nothing in the list model, so the list
                    // would not redraw on its own.
                    repaint();
                }
            }
        });

        // The list's own selection stays single; the check marks live in the boxes.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setBorder(BorderFactory.createEmptyBorder());
    }
    
    public void addDialogListener(MouseListener l) {
        mouseListener = l;
    }

    /**
     * Calls this() first so the renderer and mouse handler are installed; conflicts are not
     * computed here, so setupConflicts still has to be called.
     */
    public CheckBoxList(ListModel<MetaCheckBox> model)
    {
        this();
        setModel(model);
    }

    public void setupConflicts() {
        // Rebuilds from scratch, so repeated calls do not stack duplicate pairs.
        conflicts.clear();
        List<MetaCheckBox> others = new ArrayList<MetaCheckBox>();
        for (int i = 0; i < getModel().getSize(); i++)
        {
            if (getModel().getElementAt(i) instanceof MetaCheckBox)
            {
                MetaCheckBox metaCheckBox = getModel().getElementAt(i);
                if (metaCheckBox.getPatches() != null)
                {
                    others.add(metaCheckBox);
                }
            }
        }
        // Each box is removed from the working copy before its inner loop, so every unordered pair
        // is compared once and no box is compared with itself; 4 boxes give 6 comparisons.
        List<MetaCheckBox> checkBoxesToCheck = new ArrayList<>(others);
        for(MetaCheckBox checkBox : others) {
            checkBoxesToCheck.remove(checkBox);
            for(MetaCheckBox checkBox2 : checkBoxesToCheck) {
                // Both collections' groups are merged in sorted order; the pair conflicts in any
                // group for which conflicts returns non-null.
                Set<String> groups = new TreeSet<>(); 
                groups.addAll(checkBox.getPatches().getGroups());
                groups.addAll(checkBox2.getPatches().getGroups());
                for(String group : groups) {
                    if (checkBox.getPatches().conflicts(checkBox2.getPatches(), group) != null) {
                        addConflict(checkBox, checkBox2, group);
                    }
                }
            }
        }
    }

    public void update(File file)
    {
        // for all checkboxes
        for (int i = 0; i < getModel().getSize(); i++)
        {
            if (getModel().getElementAt(i) instanceof MetaCheckBox)
            {
                MetaCheckBox metaCheckBox = getModel().getElementAt(i);
                // Without a file every box is cleared, set to CHECK and disabled.
                if (file == null)
                {
                    metaCheckBox.setSelected(false);
                    // CHECK: nothing patched
                    metaCheckBox.setState(MetaCheckBox.CHECK);
                    metaCheckBox.setEnabled(false);
                }
                else
                {
                    PatchCollection patches = metaCheckBox.getPatches();
                    if (patches != null)
                    {
                    	// Only one group decides the box's state: after a full evaluation the loop
                    	// breaks, and it moves on to the next group only when reading the file
                    	// throws.
                    	groups: for(String group : patches.getGroups()) {
		                	// Enabling and the tooltip are reset for each attempted group, so an
		                	// earlier group's failure does not linger; if every group fails, the
		                	// box stays disabled with the last error as its tooltip.
		                	metaCheckBox.setEnabled(true);
		                	int numberOfPatchesApplied = 0;
		                	boolean partially = false;
		                    metaCheckBox.setToolTipText(patches.getDescription());
		                    // for all patches
		                    for (Patch patch : patches.get(group))
		                    {
		
		                        try
		                        {
		                            // PARTIALLY_PATCHED does not add to the count but sets
		                            // partially, which keeps the box out of the CHECK branch
		                            // below; any other state is ignored.
		                            int state = patch.isPatched(file);
		                            if (state == Patch.PATCHED)
		                            {
		                                numberOfPatchesApplied++;
		                            }
		                            else if (state == Patch.PARTIALLY_PATCHED)
		                            {
		                                partially = true;
		                            }
		                        }
		                        catch (FileNotRecognisedException e)
		                        {
		                            metaCheckBox.setSelected(false);
		                            metaCheckBox.setState(MetaCheckBox.CHECK);
		                            // disable checkbox
		                            // if file is not recognised
		                            metaCheckBox.setEnabled(false);
		                            metaCheckBox.setToolTipText(e.getHtmlMessage());
		                            // The group is abandoned without setting a state, and the next
		                            // group is tried.
		                            continue groups;
		                        }
		                        catch (IOException e)
		                        {
		                            metaCheckBox.setSelected(false);
		                            metaCheckBox.setState(MetaCheckBox.CHECK);
		                            // disable checkbox
		                            // if file cannot be read
		                            metaCheckBox.setEnabled(false);
		                            metaCheckBox.setToolTipText(e.getMessage());
		                            e.printStackTrace();
		                            continue groups;
		                        }
		                    }
		                    // With no relevant patches the box is disabled, and the branches below
		                    // end in CHECK unless a patch reported partial application.
		                    if(patches.countRelevantPatches(group) == 0) {
		                        metaCheckBox.setEnabled(false);
		                        metaCheckBox.setToolTipText("Cannot be applied since the original values are equal to the patch values.");
	                        }
		                    // if all patches for ONE GROUP are applied
		                    // otherwise check if conflicting group of patches
		                    // contains more already patched patches.
		                    int numberOfPatchesAppliedOfConflictContained = calculateNumberOfPatchesAppliedOfConflictContained(
		                            metaCheckBox, group, file);
		
		                    // SQUARE needs every relevant patch applied, at least one relevant
		                    // patch, and no contained conflicting collection with more applied.
		                    // For example, 3 of 3 applied loses to a contained conflict with 4
		                    // applied.
		                    if (numberOfPatchesApplied == patches.countRelevantPatches(group) 
		                            && patches.countRelevantPatches(group) > 0
		                            && numberOfPatchesApplied >= numberOfPatchesAppliedOfConflictContained)
		                    {
		                        // applied and selected (SQUARE: all patched)
		                        metaCheckBox.setState(MetaCheckBox.SQUARE);
		                        metaCheckBox.setSelected(true);
		                    }
		                    else if (numberOfPatchesApplied <= 0 && !partially)
		                    {
		                        // not at all applied and not selected
		                        metaCheckBox.setState(MetaCheckBox.CHECK);
		                        metaCheckBox.setSelected(false);
		                    }
		                    else if (hasConflicts(metaCheckBox, group))
		                    {
		                        // check each conflict
		                        // count all patches for this conflict
		                        // and check if more are applied than for this
		                        // checkbox
		                        int numberOfPatchesAppliedOfConflict = calculateNumberOfPatchesAppliedOfConflict(
		                                metaCheckBox, group, file);
		                        // only if at least as many patches are applied
		                        // as of any conflicting group
		                        if (numberOfPatchesApplied >= numberOfPatchesAppliedOfConflict)
		                        {
		                            // ARROW: partially patched
		                            metaCheckBox.setState(MetaCheckBox.ARROW);
		                            // Ties favour this box: 2 applied here against at most 2 in
		                            // any conflict keeps ARROW and selected, while 3 applied in
		                            // one conflict turns this box to CHECK.
		                            metaCheckBox.setSelected(true);
		                        }
		                        else
		                        {
		                            // a conflict has more applied, so it is the one selected
		                            metaCheckBox.setState(MetaCheckBox.CHECK);
		                            metaCheckBox.setSelected(false);
		                        }
		                    }
		                    else
		                    {
		                        // Reached when some patches are applied but not all, or none are
		                        // applied but one is partial, and no conflict exists in this
		                        // group.
		                        metaCheckBox.setState(MetaCheckBox.ARROW);
		                        // no conflicts, so select it
		                        metaCheckBox.setSelected(true);
		                    }
		                    // Remembered so the click handler and getUnselectedPatches look up
		                    // conflicts in this same group.
		                    metaCheckBox.setGroup(group);
		                    break;
                    	}
                	}
                }
            }
        }
        // Every box may have changed state, so the whole list is redrawn.
        repaint();
    }

    /**
     * Calculates the number of applied patches of
     * the conflict group which is contained in this group
     * of patches.
     * 
     * @param metaCheckBox the main checkbox
     * @param group the group name
     * @param file the patched file
     * 
     * @return the highest number of applied patches among the contained conflicts
     */
    private int calculateNumberOfPatchesAppliedOfConflictContained(MetaCheckBox metaCheckBox, String group, File file)
    {
        // Takes the highest PATCHED count among conflicting boxes whose collection this box's
        // collection contains in the group; it is 0 when there are none.
        int numberOfPatchesAppliedOfConflict = 0;
        if (hasConflicts(metaCheckBox, group))
        {
            for (MetaCheckBox otherCheckBox : getConflicts(metaCheckBox, group)) 
            {
                // A box listed as its own conflict is skipped so it never competes with itself.
                if(metaCheckBox == otherCheckBox) {
                    continue;
                }
                PatchCollection otherPatches = otherCheckBox.getPatches();
                if (otherPatches == null)
                {
                    continue;
                }
                /*
                 * is the group contained in this group?
                 */
                if (!metaCheckBox.getPatches().contains(otherPatches, group))
                {
                    continue;
                }
                /*
                 * ok contained check how many are applied.
                 */
                int otherPatchNumberOfAppliedPatches = 0;
                // Each patch is checked against the file again; an IOException is swallowed and
                // that patch counts as not applied, unlike update, which disables the box.
                for (Patch otherPatch : otherPatches.get(group))
                {
                    try
                    {
                        int state = otherPatch.isPatched(file);
                        if (state == Patch.PATCHED)
                        {
                            otherPatchNumberOfAppliedPatches++;
                        }
                    }
                    catch (IOException e)
                    {
                        // do nothing!
                    }
                }

                if (numberOfPatchesAppliedOfConflict < otherPatchNumberOfAppliedPatches)
                {
                    numberOfPatchesAppliedOfConflict = otherPatchNumberOfAppliedPatches;
                }
            }
        }
        return numberOfPatchesAppliedOfConflict;
    }
    /**
     * Calculates the number of applied patches of
     * the conflict group.
     * 
     * @param metaCheckBox the main checkbox
     * @param group the group name
     * @param file the patched file
     * 
     * @return the highest number of applied patches among the conflicts
     */
    private int calculateNumberOfPatchesAppliedOfConflict(MetaCheckBox metaCheckBox, String group, File file)
    {
        // The same maximum, but over every conflicting box in the group without the containment
        // filter, so it covers a superset of the boxes above.
        int numberOfPatchesAppliedOfConflict = 0;
        if (hasConflicts(metaCheckBox, group))
        {
            for (MetaCheckBox otherCheckBox : getConflicts(metaCheckBox, group)) 
            {
                if(metaCheckBox == otherCheckBox) {
                    continue;
                }
                PatchCollection otherPatches = otherCheckBox.getPatches();
                if (otherPatches == null)
                {
                    continue;
                }
                /*
                 * check how many are applied.
                 */
                int otherPatchNumberOfAppliedPatches = 0;
                for (Patch otherPatch : otherPatches.get(group))
                {
                    try
                    {
                        int state = otherPatch.isPatched(file);
                        if (state == Patch.PATCHED)
                        {
                            otherPatchNumberOfAppliedPatches++;
                        }
                    }
                    catch (IOException e)
                    {
                        // do nothing!
                    }
                }

                if (numberOfPatchesAppliedOfConflict < otherPatchNumberOfAppliedPatches)
                {
                    numberOfPatchesAppliedOfConflict = otherPatchNumberOfAppliedPatches;
                }
            }
        }
        return numberOfPatchesAppliedOfConflict;
    }

    public List<PatchCollection> getSelectedPatches()
    {
        // Only enabled, selected boxes with patches count, in model order, so a box that update
        // disabled is left out even if it is ticked.
        List<PatchCollection> patches = new ArrayList<PatchCollection>();
        for (int i = 0; i < getModel().getSize(); i++)
        {
            if (getModel().getElementAt(i) instanceof MetaCheckBox)
            {
                MetaCheckBox metaCheckBox = getModel().getElementAt(i);

                if (metaCheckBox.getPatches() != null)
                {
                	if(metaCheckBox.isSelected() && metaCheckBox.isEnabled()) {
                        patches.add(metaCheckBox.getPatches());
                	}
                }
            }
        }
        return patches;
    }

    public List<PatchCollection> getUnselectedPatches()
    {
        // The counterpart for enabled boxes that are not selected, in model order.
        List<PatchCollection> patches = new ArrayList<PatchCollection>();
        for (int i = 0; i < getModel().getSize(); i++)
        {
            if (getModel().getElementAt(i) instanceof MetaCheckBox)
            {
                MetaCheckBox metaCheckBox = getModel().getElementAt(i);

                if (metaCheckBox.getPatches() != null)
                {
                    if (!metaCheckBox.isSelected() && metaCheckBox.isEnabled()) {
                        // An unselected enabled box is reported unless it is in ARROW state with no
                        // conflicts in its remembered group.
                        if(metaCheckBox.getState() != MetaCheckBox.ARROW || hasConflicts(metaCheckBox, metaCheckBox.getGroup())) {
                            patches.add(metaCheckBox.getPatches());
                        }
                    }
                }
            }
        }
        return patches;
    }
}
