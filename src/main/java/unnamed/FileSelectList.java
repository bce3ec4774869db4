/*
 * Shows file names as a checkable list with an icon per type: XML files first, then pictures, then
 * audio, then the rest, each group sorted. populate sorts the names into these groups by
 * extension, keeps the picture names in picFiles, shows the view command only when xmlFound is
 * set, and checks every entry outside the last group. getSelectedFiles reads the checked names
 * back.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import quavivik.QuaviVik;

public final class FileSelectList extends List {
   public Command selectAllCommand = new Command("Выб. все", "Выбрать все", Command.ITEM, 1);
   public Command deselectAllCommand = new Command("Снять все", Command.ITEM, 1);
   public Command nextCommand = new Command("Далее", Command.OK, 0);
   public Command backCommand = new Command("Назад", Command.BACK, 2);
   public Command viewCommand = new Command("Просмотр", Command.SCREEN, 2);
   /**
    * The icons stay null if loading fails, and entries are then shown without one.
    */
   private Image picImage = null;
   private Image audioImage = null;
   private Image xmlImage = null;
   private Image otherImage = null;
   public Vector picFiles;

   public FileSelectList(String title, CommandListener cmdListener) {
      // A multiple-choice list, so each entry has its own checkbox.
      super(title, List.MULTIPLE);

      try {
         this.picImage = Image.createImage("/res/pic.png");
         this.audioImage = Image.createImage("/res/aud.png");
         this.xmlImage = Image.createImage("/res/xml.png");
         this.otherImage = Image.createImage("/res/other.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.addCommand(this.selectAllCommand);
      this.addCommand(this.deselectAllCommand);
      this.addCommand(this.nextCommand);
      this.addCommand(this.backCommand);
      this.addCommand(this.viewCommand);
      this.setCommandListener(cmdListener);
   }

   public final void populate(Vector files, boolean xmlFound) {
      this.deleteAll();
      if (xmlFound) {
         // Adding a command that is already on the screen has no effect, so repeated calls do not
         // add it twice.
         this.addCommand(this.viewCommand);
      } else {
         this.removeCommand(this.viewCommand);
      }

      this.picFiles = null;
      // A new Vector is made on each call, so a reference kept from an earlier call still holds
      // the old names.
      this.picFiles = new Vector();
      Vector audFiles = new Vector();
      Vector xmlFiles = new Vector();
      Vector otherFiles = new Vector();
      Enumeration en = files.elements();

      while(en.hasMoreElements()) {
         String fname = (String)en.nextElement();
         String ext = QuaviVik.getExt(fname);
         // Picture extensions are tested first, then audio, then the XML extension ignoring case;
         // anything else goes to the last group.
         if (ExtensionMatcher.matches(ext, QuaviVik.PIC_EXTS)) {
            this.picFiles.addElement(fname);
         } else if (ExtensionMatcher.matches(ext, QuaviVik.AUDIO_EXTS)) {
            audFiles.addElement(fname);
         } else if (ext.equalsIgnoreCase(QuaviVik.XML_EXT)) {
            xmlFiles.addElement(fname);
         } else {
            otherFiles.addElement(fname);
         }
      }

      this.appendGroup(xmlFiles, this.xmlImage);
      this.appendGroup(this.picFiles, this.picImage);
      this.appendGroup(audFiles, this.audioImage);
      this.appendGroup(otherFiles, this.otherImage);

      // everything except the "other" group, which is listed last, starts selected
      for(int i = 0; i < this.size() - otherFiles.size(); ++i) {
         this.setSelectedIndex(i, true);
      }

   }

   private void appendGroup(Vector group, Image icon) {
      // group is enumerated after this call in its sorted order, so picFiles is left in that order
      // too.
      VectorUtils.sortStrings(group);
      Enumeration en = group.elements();

      while(en.hasMoreElements()) {
         String fname = (String)en.nextElement();
         this.append(fname, icon);
      }

   }

   public final Vector getSelectedFiles() {
      Vector result = new Vector();

      // Names come back in list order, which is the group order set by populate.
      for(int i = 0; i < this.size(); ++i) {
         if (this.isSelected(i)) {
            result.addElement(this.getString(i));
         }
      }

      return result;
   }
}
