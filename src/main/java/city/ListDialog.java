/*
 * Shows a list of strings for a scene command and stores the chosen entry in the command's
 * variable in the scene context. The entries come from the command itself when m_iSelect is 16,
 * from the names of settings.m_sdir when it is 0, and otherwise from settings.m_list at that
 * index. Select and remove store the highlighted entry and then either run the command's matching
 * script through main.elabCommand or end the dialog. Add appends the entry to the variable, and
 * clear empties it. Every action that writes to the context first sets its "ERROR" entry to null.
 */
package city;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ListDialog implements CommandListener
{
    private Main        main = null;
    private Command2    m_cc = null;
    private Scene       scene = null;
    private boolean     m_bUndo = false;
    private List        m_list = null;

    public ListDialog(Main main, Command2 command, Scene scene, boolean bUndo)
    {
        this.main = main;
        m_cc = command;
        this.scene = scene;
        m_bUndo = bUndo;
        String[] names = null;
        // Only 16 and 0 are special selectors, so any other value must be a valid index into
        // settings.m_list.
        if (m_cc.m_iSelect == 16)
            names = m_cc.getList();
        else if (m_cc.m_iSelect == 0)
            names = main.settings.m_sdir.getNames();
        else
            names = main.settings.m_list[m_cc.m_iSelect];
        // In an IMPLICIT list, choosing a row fires List.SELECT_COMMAND, which commandAction
        // handles the same way as back. The null image array gives text-only rows.
        m_list = new List(m_cc.m_sTitle, List.IMPLICIT, names, null);
        m_list.setCommandListener(this);
        m_list.addCommand(Main.backCommand);
        m_list.addCommand(Main.viewCommand);
        if (m_cc.m_bAdd)
            m_list.addCommand(Main.addCommand);
        // Remove and clear are never offered together: clear appears only when the command defines
        // no remove script.
        if (m_cc.m_sRemoveCommand != null)
            m_list.addCommand(Main.removeCommand);
        else
            m_list.addCommand(Main.clearCommand);
        m_list.addCommand(Main.closeCommand);
    }
    
    public Displayable getDisplayable()
    {
        return m_list;
    }
    
    public void commandAction(Command command, Displayable display)
    {
        // Back and the implicit select both take the select path, so leaving with back still
        // stores the highlighted entry and runs the select script.
        if (command == Main.backCommand || command == List.SELECT_COMMAND)
            selectRemove(true);
        else if (command == Main.removeCommand)
            selectRemove(false);
        else if (command == Main.addCommand)
        {
            BookBase context = scene.context;
            context.put("ERROR", null);
            String s = m_list.getString(m_list.getSelectedIndex());
            // An unset variable just takes the entry. Otherwise the entry is appended on a new
            // line, so "a" followed by "b" gives "a\nb".
            String sVar = context.getString(m_cc.m_sVar);
            if (sVar == null)
                sVar = s;
            else
                sVar = sVar + "\n" + s;
            context.putStringVar(m_cc.m_sVar, sVar);
            endDialog();
        }
        else if (command == Main.viewCommand)
        {
            String s = m_list.getString(m_list.getSelectedIndex());
            // Shows the entry's full text in an info alert. Passing m_list as the next screen to
            // setCurrent returns to the list when the alert is dismissed.
            Alert alert = new Alert("Просмотр", s, null, AlertType.INFO);
            main.display.setCurrent(alert, m_list);
        }
        else if (command == Main.clearCommand)
        {
            BookBase context = scene.context;
            context.put("ERROR", null);
            // Clears the target variable by storing null under its name, then returns to the
            // scene.
            context.put(m_cc.m_sVar, null);
            endDialog();
        }
        else if (command == Main.closeCommand)
        {
            endDialog();
        }
    }
    
    private void selectRemove(boolean bSelect)
    {
        BookBase context = scene.context;
        context.put("ERROR", null);
        String s = m_list.getString(m_list.getSelectedIndex());
        context.putStringVar(m_cc.m_sVar, s);
        // If the command has no script for this action, the dialog simply ends. Otherwise the
        // script runs in place of endDialog, receiving the scene and the undo flag given at
        // construction.
        String sCommand = (bSelect) ? m_cc.m_sSelectCommand : m_cc.m_sRemoveCommand;
        if (sCommand != null)
            main.elabCommand(sCommand, scene, m_bUndo);
        else
            endDialog();
    }
    
    /**
     * Hands control back to main for this scene, with the undo flag from construction and false as
     * the last argument.
     */
    private void endDialog()
    {
        main.updateCommand(scene, m_bUndo, false);
    }
}
