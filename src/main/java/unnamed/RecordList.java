/*
 * Shows the records of a MessageStore as rows of an implicit List and keeps each record's
 * listIndex equal to its row, or -1 when the record has no row. open stores the display and
 * callback and calls show. show builds the rows once through reload and then takes commands.
 * commandAction sorts commands by priority: selecting a row toggles a check, moves the single mark
 * or opens the record's editor, and delete-style commands first raise a confirm form whose reply
 * returns to commandAction. Editors report back through onResult, which calls ensureItem to place
 * or redraw the row.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;

class RecordList extends List implements CommandListener, AccountCallback {
   static final int MODE_SINGLE = 1;
   static final int MODE_MULTI = 2;
   static final int MODE_MENU = 3;
   FakeDisplay display;
   /**
    * Screen shown again on the back command (priority 50), and told the outcome through
    * onResult(-100, null) on OK (priority 0).
    */
   AccountCallback listener;
   int mode;
   MessageStore store;
   /**
    * Row of the visible record carrying status bit 0x10, or -1; kept in step when rows are
    * inserted or deleted.
    */
   int markedIndex;
   /**
    * Row picked before a confirm form is shown, read when its confirm or cancel command comes
    * back; -1 when nothing is pending.
    */
   int pendingIndex;
   /**
    * When true, reload and the bulk actions also take records whose hidden bit 0x20 is set.
    */
   boolean showAll;
   ItemDialog dialog;
   /**
    * Editor opened from this list; cleared before each new editor is made and by show.
    */
   AccountCallback subView;
   boolean selectable;
   /**
    * Once true, reload returns at once without rebuilding, so rows change only through set, insert
    * and delete until it is cleared again.
    */
   boolean loaded;
   /**
    * Sort mode given to a store that reload creates itself; set from bit 256 of the mode in
    * initCommands.
    */
   int flags;

   static {
      MultiME.classLoaded("dy");
   }

   /**
    * Builds the store at once and adds no commands. Because the store is not null, reload later
    * shows whatever it holds without calling loadAll.
    */
   public RecordList(int mode) {
      super("", List.IMPLICIT);
      this.mode = mode;
      this.flags = 0;
      this.store = new MessageStore(this.mode);
      this.selectable = false;
   }

   public RecordList() {
      super("", List.IMPLICIT);
   }

   /**
    * Called by editors opened with this list as callback. Returns true only when ensureItem placed
    * or saved the record; otherwise an error alert is shown and false is returned, so an editor
    * such as Setting stays open.
    */
   public boolean onResult(int code, Record item) {
      if (item != null && this.ensureItem(item)) {
         return true;
      } else {
         Alert dlg = new Alert("Error!", MailMan.getText("e02"), null, AlertType.ERROR);
         this.display.setCurrent(dlg);
         return false;
      }
   }

   public boolean canCancel() {
      return false;
   }

   public RecordList(String title, int mode, MessageStore store, boolean selectable) {
      super(MailMan.getText(title), List.IMPLICIT);
      this.store = store;
      // Must be set before initCommands, which reads it to decide whether to add the OK command.
      this.selectable = selectable;
      this.initCommands(mode);
   }

   public RecordList(String title, int mode) {
      super(MailMan.getText(title), List.IMPLICIT);
      this.store = null;
      this.selectable = false;
      this.initCommands(mode);
   }

   /**
    * Rebuilds every row from the store and returns whether a store was available. Example: visible
    * A, hidden B and visible C become rows 0 and 1, with listIndex 0, -1 and 1.
    */
   boolean reload() {
      if (this.loaded) {
         return true;
      } else {
         this.loaded = true;
         if (this.selectable) {
            MailAccount.initIcons();
         }

         while(this.size() > 0) {
            this.delete(0);
         }

         this.markedIndex = -1;
         boolean needLoad = false;
         // Only a list without a store creates and loads one here. An error from the constructor
         // leaves the store null, so false is returned.
         if (this.store == null) {
            try {
               this.store = new MessageStore(this.mode);
               needLoad = true;
               this.store.sortMode = this.flags;
            } catch (Throwable e) {
               ;
            }
         }

         if (this.store != null) {
            if (needLoad) {
               this.store.loadAll(0);
            }

            for(Record current = this.store.head; current != null; current = current.next) {
               // 0x80 marks a checked entry, 0x20 a hidden one, 0x10 the marked one
               current.status &= ~128;
               if (this.showAll || (current.status & 32) == 0) {
                  // In selectable mode every row starts with the unchecked icon, matching the
                  // check bit cleared just above.
                  current.listIndex = this.append(current.describe(), this.selectable ? MailAccount.uncheckedIcon : current.getIcon());
               } else {
                  current.listIndex = -1;
               }

               // Only a record that has a row can become the marked row.
               if ((current.status & 16) != 0 && current.listIndex >= 0) {
                  this.markedIndex = current.listIndex;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Leaves the display and detaches the listener while reload runs, then shows this list and
    * listens again.
    */
   public void show() {
      this.display.setCurrent(null);
      this.setCommandListener(null);
      this.subView = null;
      this.reload();
      this.display.setCurrent(this);
      this.setCommandListener(this);
      // In mode 1 with pending items, runs the same path as the priority-4 command, which opens an
      // ItemDialog at once.
      if (this.mode == 1 && MailMan.pendingCount > 0) {
         this.commandAction(new Command("", Command.SCREEN, 4), null);
      }

   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.display = display;
      this.listener = callback;
      this.show();
   }

   public void commandAction(Command c, Displayable d) {
      // When MultiME.previewCommandAction returns true, the command is not handled here.
      if (!MultiME.previewCommandAction(this, c, d)) {
         if (c != null) {
            int priority = c.getPriority();
            int updatePriority;
            if (c == List.SELECT_COMMAND) {
               int selected = this.getSelectedIndex();
               if (selected < 0) {
                  return;
               }

               Record current;
               if (this.selectable) {
                  // In selectable mode a selection only flips check bit 0x80. Since isSelected
                  // holds the state before the flip, the new icon shows the state after it.
                  if ((current = this.store.findByIndex(selected)) == null) {
                     return;
                  }

                  boolean isSelected = (current.status & 128) != 0;
                  if (isSelected) {
                     current.status &= ~128;
                  } else {
                     current.status |= 128;
                  }

                  this.set(selected, current.describe(), isSelected ? MailAccount.uncheckedIcon : MailAccount.checkedIcon);
                  return;
               }

               // Store type 7 keeps one marked record. Choosing the marked row again does nothing.
               // Choosing another row first drops the old mark through setFlags(markedIndex, 0,
               // 16) and stops if the store refuses, then sets the new one with setFlags(selected,
               // 16, 0).
               if (this.store.storeType == 7) {
                  if (this.markedIndex != selected) {
                     if (this.markedIndex != -1 && (current = this.store.findByIndex(this.markedIndex)) != null) {
                        if (!this.store.setFlags(this.markedIndex, 0, 16)) {
                           return;
                        }

                        this.set(this.markedIndex, current.describe(), current.getIcon());
                        this.markedIndex = -1;
                     }

                     if ((current = this.store.findByIndex(selected)) != null && this.store.setFlags(selected, 16, 0)) {
                        this.markedIndex = selected;
                        this.set(selected, current.describe(), current.getIcon());
                        return;
                     }
                  }
               } else if ((current = this.store.findByIndex(selected)) != null) {
                  this.subView = null;
                  // updatePriority is reused as scratch. Here it holds the status from before the
                  // editor runs, so a status change made while opening the editor is saved and
                  // redrawn.
                  updatePriority = current.status;
                  this.subView = current.showEditor(selected);
                  if (this.subView != null) {
                     this.subView.open(this.display, this);
                  }

                  if (updatePriority != current.status) {
                     this.store.saveItem(current);
                     this.set(selected, current.describe(), current.getIcon());
                     return;
                  }
               }
            } else if (priority == 50) {
               this.listener.show();
            } else if (priority == 0) {
               this.listener.onResult(-100, null);
            } else {
               Record target;
               if (priority == 1) {
                  // New record, stamped with the current time. Its editor gets tag -1, and the
                  // record joins the store only when the editor calls onResult and ensureItem adds
                  // it.
                  if ((target = this.store.createItem()) != null) {
                     this.subView = null;
                     target.timestamp = System.currentTimeMillis();
                     this.subView = target.showEditor(-1);
                     if (this.subView != null) {
                        this.subView.open(this.display, this);
                        return;
                     }
                  }
               } else if (priority == 2) {
                  updatePriority = this.getSelectedIndex();
                  if (updatePriority > -1 && (target = this.store.findByIndex(updatePriority)) != null) {
                     this.subView = null;
                     this.subView = target.showEditor(updatePriority);
                     if (this.subView != null) {
                        this.subView.open(this.display, this);
                        return;
                     }
                  }
               } else if (priority == 90) {
                  // Cancel on a confirm form. Rows are not rebuilt, because loaded stays true.
                  this.pendingIndex = -1;
                  this.show();
               } else if (priority == 47) {
                  // Clearing loaded makes show rebuild, now with hidden records too.
                  this.showAll = true;
                  this.loaded = false;
                  this.pendingIndex = -1;
                  this.show();
               } else if (priority != 91 && priority != 129 && priority != 127) {
                  if (priority != 92 && priority != 130) {
                     // Asks before acting. The confirm command's priority is the action plus 81,
                     // for example 10 → 91 and 49 → 130. The back command is 90.
                     if (priority == 10 || priority == 11 || priority == 49 || priority == 48 || priority == 46) {
                        this.pendingIndex = this.getSelectedIndex();
                        if (this.pendingIndex >= 0) {
                           Form confirmForm = new Form(MailMan.getText("d00"));
                           StringBuffer prompt = new StringBuffer();
                           prompt.append('\n');
                           // Commands 11 and 49 use prompt text d07, the rest d08.
                           if (priority != 11 && priority != 49) {
                              prompt.append(MailMan.getText("d08"));
                           } else {
                              prompt.append(MailMan.getText("d07"));
                           }

                           prompt.append('?');
                           confirmForm.append(prompt.toString());
                           // the confirm command carries the action's priority shifted by 81
                           confirmForm.addCommand(new Command(MailMan.getText("d01"), Command.SCREEN, priority + 81));
                           confirmForm.addCommand(new Command(MailMan.getText("d02"), Command.BACK, 90));
                           this.display.setCurrent(confirmForm);
                           confirmForm.setCommandListener(this);
                           return;
                        }
                     } else if (priority == 4) {
                        try {
                           // The dialog title depends on whether this list is in mode 2. Any error
                           // while building or starting it is ignored.
                           boolean view = this.mode == 2;
                           this.dialog = new ItemDialog(view ? MailMan.getText("co00") : MailMan.getText("co01"), this.display, this, this, view, null, null);
                           this.dialog.start();
                        } catch (Throwable e) {
                           ;
                        }
                     } else if (priority == 45) {
                        updatePriority = this.getSelectedIndex();
                        Record item;
                        if (updatePriority > -1 && (item = this.store.findByIndex(updatePriority)) != null) {
                           try {
                              Record copy = item.duplicate();
                              if (copy != null) {
                                 // The copy keeps the high status bits and has its low four bits
                                 // set to 4; for example status 0x13 becomes 0x14. The original is
                                 // then handed to applyAction with code 50.
                                 copy.status = copy.status & ~15 | 4;
                                 if (this.store.saveItem(copy)) {
                                    // The mark is cleared only when the original lost its row and
                                    // that row was the marked one.
                                    if (this.applyAction(item, 50) && this.markedIndex == updatePriority) {
                                       this.markedIndex = -1;
                                    }

                                    this.show();
                                    return;
                                 }
                              }
                           } catch (Throwable e) {
                              ;
                           }

                           // Reached when the copy is null, is not saved or throws, but only if a
                           // row was selected.
                           MailMan.showError(MailMan.getText("e01"));
                        }
                     }
                  } else {
                     if (this.pendingIndex >= 0) {
                        // Code 100 for reply 130, 0 for reply 92, passed to store.deleteItem for
                        // each record.
                        updatePriority = 0;
                        if (priority == 130) {
                           updatePriority = 100;
                        }

                        for(Record node = this.store.head; node != null; node = node.next) {
                           // With showAll off, only records that have a row are touched.
                           if (this.showAll || node.listIndex >= 0) {
                              this.applyAction(node, updatePriority);
                           }
                        }

                        this.markedIndex = -1;
                     }

                     this.pendingIndex = -1;
                     this.show();
                  }
               } else {
                  // Reply 129 uses code 100, 127 uses 60 and 91 uses 0.
                  updatePriority = 0;
                  if (priority == 129) {
                     updatePriority = 100;
                  } else if (priority == 127) {
                     updatePriority = 60;
                  }

                  // The rows below the removed one move up, the marked one with them.
                  if (this.pendingIndex >= 0 && this.applyAction(this.store.findByIndex(this.pendingIndex), updatePriority) && this.markedIndex >= this.pendingIndex) {
                     // Example: a pending row 2 removed with marked row 5 gives 4; with marked row
                     // 2 the mark becomes -1.
                     this.markedIndex = this.markedIndex == this.pendingIndex ? -1 : this.markedIndex - 1;
                  }

                  this.pendingIndex = -1;
                  this.show();
               }
            }

         }
      }
   }

   /**
    * Resets the list state and adds the commands for the mode. Only the low four bits of mode are
    * kept, and bit 256 becomes the sort flags; for example 0x102 gives mode 2 and flags 256.
    */
   void initCommands(int mode) {
      this.loaded = false;
      this.showAll = false;
      this.markedIndex = -1;
      this.pendingIndex = -1;
      this.mode = mode & 15;
      this.flags = mode & 256;
      // Mode 1 gets the dialog (4), copy (45) and show-all (47) commands. Modes 6 and 7 get edit
      // (2) and new (1); mode 8 gets only edit. Mode 2 gets the dialog and new.
      if (this.mode == 1) {
         this.addCommand(new Command(MailMan.getText("mi90"), Command.SCREEN, 4));
         this.addCommand(new Command(MailMan.getText("mi91"), Command.SCREEN, 45));
         this.addCommand(new Command(MailMan.getText("mi11"), Command.SCREEN, 47));
      } else if (this.mode != 6 && this.mode != 7 && this.mode != 8) {
         if (this.mode == 2) {
            this.addCommand(new Command(MailMan.getText("mi94"), Command.SCREEN, 4));
            this.addCommand(new Command(MailMan.getText("mi03"), Command.SCREEN, 1));
         }
      } else {
         this.addCommand(new Command(MailMan.getText("mi01"), Command.SCREEN, 2));
         if (this.mode != 8) {
            this.addCommand(new Command(MailMan.getText("mi02"), Command.SCREEN, 1));
         }
      }

      // Every mode gets commands 10 and 11 and back (50). Modes 1 and 4 also get 48, and mode 1
      // gets 49.
      this.addCommand(new Command(MailMan.getText("d08"), Command.SCREEN, 10));
      this.addCommand(new Command(MailMan.getText("d07"), Command.SCREEN, 11));
      this.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 50));
      if (this.selectable) {
         this.addCommand(new Command("OK", Command.SCREEN, 0));
      }

      if (this.mode == 1 || this.mode == 4) {
         this.addCommand(new Command(MailMan.getText("mi92"), Command.SCREEN, 48));
         if (this.mode == 1) {
            this.addCommand(new Command(MailMan.getText("mi93"), Command.SCREEN, 49));
         }
      }

   }

   /**
    * Hands the record and code to store.deleteItem. Returns true only when the result is positive;
    * then the record's row is deleted and its listIndex set to -1. A null record returns false.
    */
   boolean applyAction(Record item, int code) {
      if (item != null) {
         int prevFlags = item.status;
         int prevIndex = item.listIndex;
         int result = this.store.deleteItem(item, code);
         if (result > 0) {
            item.listIndex = -1;
            if (prevIndex >= 0) {
               this.delete(prevIndex);
            }

            // A removed record's changed status is saved only when the result is below 100.
            if (result < 100 && prevFlags != item.status) {
               this.store.saveItem(item);
            }

            return true;
         }

         // When the record is kept, a changed status is saved and its row redrawn.
         if (prevFlags != item.status) {
            this.store.saveItem(item);
            if (prevIndex >= 0) {
               this.set(prevIndex, item.describe(), item.getIcon());
            }
         }
      }

      return false;
   }

   /**
    * Adds a record not yet in the store, or saves one that is. Returns false when either store
    * call fails.
    */
   boolean ensureItem(Record item) {
      if (item != null) {
         Record current;
         // The search matches by identity, not by equality.
         for(current = this.store.head; current != null && current != item; current = current.next) {
            ;
         }

         // The new row goes before the next visible record. The listIndex of that record and every
         // later visible record is bumped by one to stay aligned with the rows, the marked one too.
         if (current == null) {
            // Example: rows A(0) and C(1), with new record B placed between them in the store. B
            // is inserted at row 1, C becomes 2, and a marked row 1 becomes 2.
            if (this.store.addItem(item, false) == null) {
               return false;
            } else {
               // find the next visible entry to insert before
               for(current = item.next; current != null && current.listIndex < 0; current = current.next) {
                  ;
               }

               if (current != null) {
                  int idx = current.listIndex;
                  this.insert(idx, item.describe(), item.getIcon());
                  item.listIndex = idx;
                  if (this.markedIndex >= idx) {
                     ++this.markedIndex;
                  }


                  // This starts at the record that was displaced, so its own listIndex is bumped
                  // as well; rows without a row keep -1.
                  for(; current != null; current = current.next) {
                     if (current.listIndex >= 0) {
                        ++current.listIndex;
                     }
                  }
               } else {
                  item.listIndex = this.append(item.describe(), item.getIcon());
               }

               // The new row is selected whether it was inserted or appended.
               this.setSelectedIndex(item.listIndex, true);
               return true;
            }
         } else if (this.store.findByIndex(item.listIndex) == item && this.store.saveItem(item)) {
            this.set(item.listIndex, item.describe(), item.getIcon());
            return true;
         }
      }

      return false;
   }

   /**
    * Repeats the static initializer's MultiME registration.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dy");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
