/*
 * Drop-down of the categories held in a PalmAppInfoBlock, ending in one extra entry: either an
 * item that opens a modal category editor, or a pseudo-category with id -1 meaning all categories.
 * update() rebuilds the list from the block, keeps the old choice where it can, and passes the
 * block on to the registered CategoryEventListeners, so several boxes can stay in step. The sem
 * flag is raised while code changes the selection, so only picks made by the user set
 * hasChanged(). The inner editor writes new, renamed and deleted categories straight into the
 * block, and the box is then rebuilt from it.
 */
package de.braretro.coto.CotoGps.Util;

import de.braretro.coto.CotoGps.PalmDB.Category;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MComboBox extends JComboBox implements ActionListener, CategoryEventListener {

  /**
   * Compared by identity in actionPerformed, so the entry in the model must be this same instance.
   */
  private static final String CMD_EDITOR = "Edit Categories...";
  /**
   * Label of category_all, which exists only when is_editor is false.
   */
  private static final String CMD_ALL    = "- - - Show All - - -";
  private static final String MSG_TITLE  = "Edit Categories";
  PalmAppInfoBlock            aib;
  java.awt.Frame              frame;
  DefaultComboBoxModel        model;
  Category                    category_all;
  Vector                      category_listener;
  /**
   * Index of the last selected real entry; picking the editor entry leaves it untouched, so the
   * box can return there after editing.
   */
  int                         index;
  boolean                     has_changed;
  /**
   * True while code changes the selection, so actionPerformed still tracks index but does not set
   * has_changed.
   */
  boolean                     sem;
  /**
   * Chooses the trailing entry: the editor command when true, category_all when false.
   */
  boolean                     is_editor;

  public MComboBox(java.awt.Frame f, DefaultComboBoxModel model) {
    this(f, model, true);
  }

  public MComboBox(java.awt.Frame f, DefaultComboBoxModel model, boolean is_editor) {
    super(model);
    frame = f;
    this.is_editor = is_editor;
    this.model = model;
    index = 0;
    has_changed = false;
    sem = false;
    addActionListener(this);
    if(!this.is_editor) {
      category_all = new Category(CMD_ALL, -1);
    }
    // Stays disabled until update() has filled the model from a block.
    setEnabled(false);
    category_listener = new Vector();
  }

  public void addCategoryEventListener(CategoryEventListener cel) {
    category_listener.add(cel);
  }

  public void removeCategoryEventListener(CategoryEventListener cel) {
    category_listener.remove(cel);
  }

  public int getCategoryId() {
    Category cat;
    int id = 0;
    // Gives 0 when nothing or the editor entry is selected, and -1 when category_all is selected.
    if(getSelectedItem() instanceof Category) {
      cat = (Category)getSelectedItem();
      if(cat != null) {
        id = cat.getId();
      }
    }
    return id;
  }

  /**
   * Selects the entry with the given id without counting as a user change, and clears has_changed;
   * in non-editor mode any negative id picks category_all, and an unknown id falls back to the
   * first entry.
   */
  public void setCategoryId(int id) {
    int i, end;
    has_changed = false;
    sem = true;
    if((!is_editor) && (id < 0)) {
      setSelectedItem(category_all);
    }
    else {
      // The last entry is the editor command or category_all, and the editor command is not a
      // Category, so the search stops one short of it.
      end = model.getSize() - 1;
      for(i = 0; i < end; i++) {
        if(((Category)model.getElementAt(i)).getId() == id) {
          setSelectedIndex(i);
          sem = false;
          return;
        }
      }
      setSelectedIndex(0);
    }
    sem = false;
  }

  public void update(PalmAppInfoBlock aib) {
    int i;
    int oldIndex = -1;
    Object oldSelected;
    sem = true;
    this.aib = aib;
    oldSelected = model.getSelectedItem();
    if(oldSelected != null) {
      oldIndex = model.getIndexOf(oldSelected);
    }
    model.removeAllElements();
    // Empty category slots (null) are skipped, so positions in the model need not match indexes in
    // the block.
    for(i = 0; i < PalmAppInfoBlock.MAX_CATEGORIES; i++) {
      Category cat = this.aib.getCategoryByIndex(i);
      if(cat != null) {
        model.addElement(cat);
      }
    }
    if(is_editor) {
      model.addElement(CMD_EDITOR);
    }
    else {
      model.addElement(category_all);
    }
    setEnabled(true);

    if(oldSelected != null) { // Try to get the same object back
      // If the old object is gone, the entry now at its old position is taken; getElementAt gives
      // null for a position past the end, e.g. old index 5 with only 4 entries, and then the first
      // entry is used.
      if(model.getIndexOf(oldSelected) == -1) { // Not found -> try to find index
        oldSelected = model.getElementAt(oldIndex);
      }
    }
    if(oldSelected == null) {
      oldSelected = model.getElementAt(0);
    }
    model.setSelectedItem(oldSelected);

    // The block itself is the event source, which categoryChanged() of a listening box uses to
    // rebuild from the same block.
    ActionEvent ev = new ActionEvent(this.aib, 0, "");
    Enumeration e = category_listener.elements();
    while(e.hasMoreElements()) {
      ((CategoryEventListener)e.nextElement()).categoryChanged(ev);
    }
    sem = false;
  }

  /**
   * The block that update() was given last, which the category editor edits.
   */
  public PalmAppInfoBlock getAppInfoBlock() {
    return aib;
  }

  public boolean hasChanged() {
    return has_changed;
  }

  public void categoryChanged(ActionEvent ev) {
    update((PalmAppInfoBlock)ev.getSource());
  }

  public void actionPerformed(ActionEvent ev) {
    if(ev.getSource() == this) {
      // The editor is modal, so doEdit() returns only after the dialog closes; update() then
      // rebuilds from the edited block, and index brings back the entry shown before the editor
      // entry was picked, or a fallback if that position no longer exists.
      if(getSelectedItem() == CMD_EDITOR) {
        (new CategoryEditor()).doEdit();
        update(aib);
        if(index >= model.getSize()) {
          if(is_editor) {
            index = 0;
          }
          else {
            index = model.getIndexOf(category_all);
          }
        }
        setSelectedIndex(index);
      }
      else {
        // Only a real move counts; with sem raised the index is still tracked but the change is
        // not flagged.
        int j = getSelectedIndex();
        if(j != index) {
          if(!sem) {
            has_changed = true;
          }
          index = j;
        }
      }
    }
  }

  /**
   * Modal dialog for adding, renaming and deleting categories; every change goes into the block at
   * once, so there is no cancel, and OK only refreshes the box and closes.
   */
  class CategoryEditor implements ActionListener {

    JDialog         dialog;
    JList           list;
    JButton         ok_bt;
    JButton         ad_bt;
    JButton         rn_bt;
    JButton         dl_bt;
    DefaultListModel lmodel = null;

    public CategoryEditor() {

    }

    void doEdit() {
      dialog = new JDialog(frame, "Categories", true);
      JPanel jp1, jp2;
      jp1 = new JPanel();
      jp1.setBorder(BorderFactory.createEtchedBorder());
      jp1.setLayout(new BorderLayout());
      lmodel = new DefaultListModel();
      list = new JList(lmodel);
      list.setBorder(BorderFactory.createEtchedBorder());
      jp1.add(list, BorderLayout.CENTER);
      jp2 = new JPanel();
      ok_bt = new JButton("OK");
      ad_bt = new JButton("New");
      rn_bt = new JButton("Rename");
      dl_bt = new JButton("Delete");
      ok_bt.addActionListener(this);
      ad_bt.addActionListener(this);
      rn_bt.addActionListener(this);
      dl_bt.addActionListener(this);
      jp2.add(ok_bt);
      jp2.add(ad_bt);
      jp2.add(rn_bt);
      jp2.add(dl_bt);
      jp1.add(jp2, BorderLayout.SOUTH);
      dialog.getContentPane().add(jp1);

      // The 320x200 dialog is centred over the frame, e.g. a frame at x=100 that is 800 wide gives
      // x=100+(800-320)/2=340; a frame smaller than the dialog puts the dialog at the frame's
      // corner instead.
      int xx = 320;
      int yy = 200;
      dialog.setSize(xx, yy);
      int fx = frame.getX();
      int fy = frame.getY();
      int fw = frame.getWidth();
      int fh = frame.getHeight();
      if(fw > xx) {
        fx += (fw - xx) / 2;
      }
      if(fh > yy) {
        fy += (fh - yy) / 2;
      }
      dialog.setLocation(fx, fy);

      updateList();
      // Blocks until the dialog is disposed or hidden.
      dialog.setVisible(true);
    }

    void updateList() {
      lmodel.removeAllElements();
      // Starts at index 1, so the category in slot 0 is never listed and cannot be renamed or
      // deleted here.
      for(int i = 1; i < PalmAppInfoBlock.MAX_CATEGORIES; i++) {
        Category cat = aib.getCategoryByIndex(i);
        if(cat != null) {
          lmodel.addElement(cat);
        }
      }
      if(lmodel.getSize() > 0) {
        list.setSelectedIndex(0);
      }
    }

    public void actionPerformed(ActionEvent ev) {
      Object src = ev.getSource();
      int i, end;
      String s;
      if(src == ok_bt) {
        // Rebuilds the box from the list, which lacks slot 0; the box's actionPerformed calls
        // update() afterwards, which restores the full set.
        for(i = model.getSize() - 1; i >= 0; i--) {
          model.removeElementAt(i);
        }
        end = lmodel.getSize();
        for(i = 0; i < end; i++) {
          model.addElement(lmodel.getElementAt(i));
        }
        model.addElement(CMD_EDITOR);
        if(end > 0) {
          list.setSelectedIndex(0);
        }
        dialog.dispose();
      }
      else if(src == ad_bt) {
        // Adding is refused once the count reaches MAX_CATEGORIES.
        if(aib.getCategoryCount() >= PalmAppInfoBlock.MAX_CATEGORIES) {
          JOptionPane.showMessageDialog(frame, "All categories are used. Please delete a category before adding another.",
                                        "New Category", JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          s = JOptionPane.showInputDialog(MComboBox.this, "Enter a new category name:", MSG_TITLE,
                                                  JOptionPane.QUESTION_MESSAGE);
          // null means the input dialog was cancelled; empty names are ignored as well.
          if((s != null) && (s.length() > 0)) {
            // A false result is reported as a name that is already in use.
            if(aib.addCategory(s) == false) {
              JOptionPane.showMessageDialog(frame, "The category " + s
                                            + " already exists. Please use a different name.", "Category Name",
                                            JOptionPane.ERROR_MESSAGE);
            }
            updateList();
          }
        }
      }
      else if(src == rn_bt) {
        Object selected = list.getSelectedValue();
        if(selected == null) {
          JOptionPane.showMessageDialog(frame, "Select a category name",
                                        MSG_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          Category cat = (Category)selected;
          s = JOptionPane.showInputDialog(MComboBox.this, "Enter a new category name for: \"" + cat + "\"",
                                                  MSG_TITLE, JOptionPane.QUESTION_MESSAGE);
          if((s != null) && (s.length() > 0)) {
            aib.renameCategory(cat, s);
            updateList();
          }
        }
      }
      else if(src == dl_bt) {
        Object selected = list.getSelectedValue();
        if(selected == null) {
          JOptionPane.showMessageDialog(frame, "Select a category name",
                                        MSG_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          // Removed without asking for confirmation.
          aib.removeCategory((Category)selected);
          updateList();
        }
      }
    }
  }

}
