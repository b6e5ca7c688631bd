/*
 * Runs a phone application that keeps named text entries in the record store "main" and lists
 * their names. startApp opens the store, and listRecords rebuilds the list and fills records with
 * pairs of list index and record ID. commandAction dispatches on screen and command to show, add
 * or delete an entry. Each screen returns to the list through listRecords, which keeps records in
 * step with the display.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MPass extends MIDlet implements CommandListener {
	private List list;
	private Form form,showForm;
	private Command exitCommand,newCommand,deleteCommand;
	private Command saveCommand,cancelCommand,showCancelCommand;
	private Display display;
	private DBConnection db;
	private Alert alert;
	private TextField nameField;
	private TextField contentField;
	private StringItem showNameItem;
	private StringItem showContentItem;
	/**
	 * One row per listed entry: column 0 is its list index and column 1 is its record ID; sorted
	 * names "a","b" give rows {0,idA} and {1,idB}.
	 */
	private int records[][];
	
	/*(non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		list = new List("mPass", List.IMPLICIT);
		newCommand = new Command("New",Command.SCREEN,2);
		deleteCommand = new Command("Delete",Command.SCREEN,2);
		exitCommand = new Command("Exit", Command.EXIT, 3);
		list.addCommand(newCommand);
		list.addCommand(deleteCommand);
		list.addCommand(exitCommand);
		list.setCommandListener(this);
		try {
			// startApp runs again after a pause, so the store is opened only the first time.
			if (this.db == null) this.db = new DBConnection("main");
		} catch (RecordStoreException e) {
			alert = new Alert("RecordStoreException");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert);
			// The list is not built when the store cannot be opened.
			return;
		}
		this.listRecords();
	}
	public void listRecords(){
		//first delete any items currently in the list
		if (list.size() > 0){
			while (list.size() > 0){
				list.delete(0);
			}
		}
		try {
			int numRecords = this.db.getNumRecords();
			// Sized by the current record count, one row for each record the enumeration returns.
			records = new int[numRecords][2];
			RecordEnumeration re = db.getRecords();
			int i = 0;
			while (re.hasNextElement()){
				records[i][1] = re.nextRecordId();
				String[] cur = db.splitRecord(db.recordToString(db.getRecord(records[i][1])));
				// append returns the new item's index, so list positions follow the sorted
				// enumeration.
				records[i][0] = list.append(cur[0], null);
				i++;
			}
		} catch (RecordStoreException e) {
			this.showError("List incomplete", e, list);
			return;
		}
		this.display.setCurrent(list);
	}
	/*(non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		this.notifyPaused();
	}
	public void exitApp() {
		// The store is closed first, and the narrower RecordStoreNotOpenException must be caught
		// before its parent RecordStoreException.
		try {
			this.db.closeDB();
			db = null;
		} catch (RecordStoreNotOpenException e) {
			// doesn't matter if db is already closed
		} catch (RecordStoreException e) {
		}
		this.destroyApp(true);
		this.notifyDestroyed();
	}
	/*(non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
	}

	/*(non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == list){
			// An IMPLICIT list fires SELECT_COMMAND when an item is chosen.
			if (c == List.SELECT_COMMAND){
				this.showRecord(list.getSelectedIndex());
			} else if (c == deleteCommand){
				this.deleteRecord();
				this.listRecords();
			} else if (c == newCommand){
				this.newRecord();
			} else if (c == exitCommand){
				this.exitApp();
			}
		} else if (d == form){
			if (c == saveCommand) {
				// The list is shown only after a successful save; on failure showError returns to
				// the form.
				if (this.saveRecord()) {
					this.listRecords();
				}
			} else if (c == cancelCommand){
				this.listRecords();
			}
		} else if (d == showForm){
			if (c == this.showCancelCommand){
				this.listRecords();
			}
		}

	}
/* (non-Javadoc)
 * Forms 
 */ 
	public void newRecord(){
		// A new form and new fields are built each time, so earlier input does not carry over;
		// each field holds up to 100 characters.
		form = new Form("New Record");
		nameField = new TextField("Name",null,100,TextField.ANY);
		contentField = new TextField("Content",null,100,TextField.ANY);
		form.append(nameField);
		form.append(contentField);
		saveCommand = new Command("Save",Command.SCREEN,1);
		cancelCommand = new Command("Cancel",Command.CANCEL,2);
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		this.display.setCurrent(form);		
	}
	public boolean saveRecord(){
		String record = db.joinRecord(new String[]{nameField.getString(),contentField.getString()});
		try {
			db.addRecord(record);
			return true;
		} catch (IOException e) {
			this.showError("Not saved", e, form);
		} catch (RecordStoreException e) {
			this.showError("Not saved", e, form);
		}
		return false;
	}
	public void deleteRecord(){
		int item =  list.getSelectedIndex();
		int dbItem = -1;
		// Finds the record ID for the selected list index; with no match, dbItem stays -1.
		for (int i = 0; i < records.length; i++){
			if (records[i][0] == item){
				dbItem = records[i][1];
			}

		}
		try {
			// An unknown ID raises a RecordStoreException that is ignored, and the caller redraws
			// the list anyway.
			db.deleteRecord(dbItem);
		} catch (RecordStoreException e) {
		
		}
	}
	public void showRecord(int selectedIndex){
		int dbItem = -1;
		for (int i = 0; i < records.length; i++){
			if (records[i][0] == selectedIndex){
				dbItem = records[i][1];
			}
		}
		String cur[];
		try {
			// With no matching row the ID is -1, and the store's exception ends in an error alert
			// shown over the list.
			cur = db.splitRecord(db.recordToString(db.getRecord(dbItem))); 
		} catch (RecordStoreException e) {
			this.showError("Not shown", e, list);
			return;
		}
		showForm = new Form("Show Record");
		showNameItem = new StringItem("Name", cur[0]);
		showContentItem = new StringItem("Content", cur[1]);
		showForm.append(showNameItem);
		showForm.append(showContentItem);
		showCancelCommand = new Command("Cancel",Command.CANCEL,1);
		showForm.addCommand(showCancelCommand);
		showForm.setCommandListener(this);
		display.setCurrent(showForm);
	}
	public void showError(String title, Exception e, Displayable next){
		alert = new Alert(title);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(e.toString());
		// FOREVER keeps the alert up until the user dismisses it, and then next is shown.
		display.setCurrent(alert, next);
	}
}
