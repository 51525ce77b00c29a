/*
 * Edits one mail account through a list of five sections. The constructor copies the account's
 * fields into working fields. Picking a section builds a Form from those working values. That
 * form's Back command carries priority section+10, and commandAction uses it to read the form
 * back, check it and return to the list. OK (priority 1) writes the working fields into the
 * account, and Back on the list (priority 100) compares them with the account first. open must run
 * before any other use, since it supplies the display and the callback.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

class MailAccountEditor
extends List
implements CommandListener, AccountCallback
{
    /**
     * Set by open. Both show and the section forms are displayed through it.
     */
    FakeDisplay display;
    AccountCallback listener;
    int accountIndex;
    /**
     * The record being edited. It is set to null once the editor saves or leaves, so the editor is
     * not reused after that.
     */
    MailAccount account;
    
    /**
     * Working copies of the account's fields. Forms read from them and write back to them, and the
     * account itself changes only on save.
     */
    String userName;
    String emailAddress;
    String serverHost;
    String loginName;
    String password;
    int serverPort;
    
    String smtpHost;
    int smtpPort;
    int authMode;
    String smtpUser;
    String smtpPassword;
    
    /**
     * Loaded from account.sortKey and written back to sortKey on save. In the constructor it is
     * reduced modulo 1000 when above 1000, so 1234 becomes 234 while exactly 1000 stays 1000.
     */
    long replyDelay;
    int sizeLimit;
    int partialLimit;
    boolean sound;
    boolean fetchAll;
    boolean keepCopy;
    String replyTo;
    int maxLength;
    int pollInterval;
    boolean useSignature;
    
    boolean useSsl;
    boolean smtpUseSsl;
    int serverTimeout;
    int smtpTimeout;
    int fetchPercent;
    boolean fetchNewOnly;
    
    /**
     * Bit value 1 opens the synchronization section directly on the first show. Bit value 2 makes
     * synchronization's Back save and finish through session instead of listener.
     */
    int flags;
    ItemDialog session;
    /**
     * The form on screen. commandAction reads its items back by position, so the item order built
     * in each case must match the indexes read later.
     */
    Form editForm;
    
    /**
     * Reports no handling for any result.
     */
    public boolean onResult(int flag, Record result)
    {
        return false;
    }
    
    /**
     * The list entries are appended in the order that the switch in commandAction expects: index 0
     * is identity through index 4 is signature. OK gets priority 1 and Back gets priority 100, and
     * commandAction dispatches on those values.
     */
    public MailAccountEditor(Record account, int index, int flags)
    {
        super(MailMan.getText("mm05"), List.IMPLICIT);
        
        this.account = (MailAccount) account;
        this.accountIndex = index;
        this.flags = flags;
        
        addCommand(new Command(MailMan.getText("mi04"), Command.OK, 1));
        addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
        
        append(MailMan.getText("ms00"), null);
        append(MailMan.getText("ms01"), null);
        append(MailMan.getText("ms02"), null);
        append(MailMan.getText("ms03"), null);
        append(MailMan.getText("ms04"), null);
        
        userName = this.account.userName;
        emailAddress = this.account.emailAddress;
        serverHost = this.account.serverHost;
        loginName = this.account.loginName;
        password = this.account.password;
        serverPort = this.account.serverPort;
        smtpHost = this.account.smtpHost;
        smtpPort = this.account.smtpPort;
        authMode = this.account.authMode;
        smtpUser = this.account.smtpUser;
        smtpPassword = this.account.smtpPassword;
        fetchAll = this.account.fetchAll;
        sound = this.account.sound;
        sizeLimit = this.account.sizeLimit;
        partialLimit = this.account.partialLimit;
        replyTo = this.account.replyTo;
        maxLength = this.account.maxLength;
        pollInterval = this.account.pollInterval;
        useSignature = this.account.useSignature;
        serverTimeout = this.account.serverTimeout;
        smtpTimeout = this.account.smtpTimeout;
        useSsl = this.account.useSsl;
        smtpUseSsl = this.account.smtpUseSsl;
        replyDelay = this.account.sortKey;
        // keepCopy is kept as bit 0x100 of status rather than as its own field.
        if (replyDelay > 1000) replyDelay %= 1000;
        fetchPercent = this.account.fetchPercent;
        fetchNewOnly = this.account.fetchNewOnly;
        keepCopy = ((this.account.status & 0x100) != 0);
    }
    
    /**
     * setLayout exists only from MIDP 2 on, so it is called only when midpVersion is above 1. The
     * item is returned so the call can be nested inside append.
     */
    Item applyLayout(Item item)
    {
        if (MailMan.midpVersion > 1) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }
    
    public void show()
    {
        // The bit is cleared before use so the shortcut happens once. Later calls show the list
        // normally.
        if ((flags & 1) != 0)
        {
            flags &= ~1;
            setSelectedIndex(3, true);
            // Calls commandAction directly with the synchronization entry selected, so that form
            // opens without the list being shown first.
            commandAction(List.SELECT_COMMAND, null);
        }
        else
        {
            display.setCurrent(this);
            setCommandListener(this);
        }
    }
    
    public void open(FakeDisplay display, AccountCallback callback)
    {
        this.display = display;
        listener = callback;
        show();
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // MultiME may consume the command, in which case nothing else runs.
        if (MultiME.previewCommandAction(this, command, displayable)) return;
        
        // Priority is the dispatch key. 1 is OK and 100 is Back on the list. 10 to 14 are Back on
        // the section forms. 101 and 20 are the outcomes passed to MailMan.confirm.
        int priority = command.getPriority();
        
        if (command == List.SELECT_COMMAND)
        {
            editForm = null;
            int i = getSelectedIndex();
            ChoiceGroup modeGroup;
            ChoiceGroup sslGroup;
            ChoiceGroup optionGroup;
            
            // With no entry selected, getSelectedIndex gives -1, which falls to default and
            // changes nothing.
            switch (i)
            {
            case 0: // identity
                editForm = new Form(MailMan.getText("ms00"));
                editForm.append(new TextField(MailMan.getText("ms05"), userName, 32, TextField.ANY));
                editForm.append(new TextField("E-mail", emailAddress, 64, TextField.EMAILADDR));
                editForm.append(new TextField(MailMan.getText("ms06"), replyTo, 256, TextField.ANY));
                break;
                
            case 1: // incoming
                editForm = new Form(MailMan.getText("ms01"));
                editForm.append(new TextField(MailMan.getText("ms07"), serverHost, 64, TextField.ANY));
                editForm.append(new TextField(MailMan.getText("ms08"), loginName, 64, TextField.ANY));
                editForm.append(new TextField(MailMan.getText("ms09"), password, 64, TextField.PASSWORD));
                // Numbers are shown as text in NUMERIC fields and parsed back with
                // Integer.parseInt when the form is left.
                editForm.append(new TextField(MailMan.getText("ms10"), Integer.toString(serverPort), 10, TextField.NUMERIC));
                editForm.append(sslGroup = new ChoiceGroup("SSL:", Choice.MULTIPLE));
                sslGroup.insert(0, MailMan.getText("ms11"), null);
                sslGroup.setSelectedIndex(0, useSsl);
                editForm.append(new TextField(MailMan.getText("ms14"), Integer.toString(serverTimeout), 10, TextField.NUMERIC));
                editForm.append(optionGroup = new ChoiceGroup(MailMan.getText("ms12"), Choice.MULTIPLE));
                optionGroup.insert(0, MailMan.getText("ms13"), null);
                optionGroup.setSelectedIndex(0, keepCopy);
                break;
                
            case 2: // outgoing
                editForm = new Form(MailMan.getText("ms02"));
                editForm.append(new TextField(MailMan.getText("ms15"), smtpHost, 64, TextField.ANY));
                editForm.append(new TextField(MailMan.getText("ms10"), Integer.toString(smtpPort), 10, TextField.NUMERIC));
                editForm.append(sslGroup = new ChoiceGroup("SSL:", Choice.MULTIPLE));
                sslGroup.insert(0, MailMan.getText("ms11"), null);
                sslGroup.setSelectedIndex(0, smtpUseSsl);
                editForm.append(new TextField(MailMan.getText("ms14"), Integer.toString(smtpTimeout), 10, TextField.NUMERIC));
                editForm.append(optionGroup = new ChoiceGroup(MailMan.getText("ms16"), Choice.EXCLUSIVE));
                optionGroup.insert(0, MailMan.getText("ms17"), null);
                optionGroup.insert(1, MailMan.getText("ms18"), null);
                optionGroup.insert(2, MailMan.getText("ms19"), null);
                optionGroup.insert(3, MailMan.getText("ms20"), null);
                // authMode indexes the four inserted choices, so it must lie in 0 to 3.
                optionGroup.setSelectedIndex(authMode, true);
                editForm.append(new TextField(MailMan.getText("ms21"), smtpUser, 64, TextField.ANY));
                editForm.append(new TextField(MailMan.getText("ms22"), smtpPassword, 64, TextField.PASSWORD));
                break;
                
            case 3: // synchronization
                editForm = new Form(MailMan.getText("ms03"));
                editForm.append(modeGroup = new ChoiceGroup(MailMan.getText("ms23"), Choice.EXCLUSIVE));
                modeGroup.insert(0, MailMan.getText("ms24"), null);
                modeGroup.insert(1, MailMan.getText("ms25"), null);
                modeGroup.insert(2, MailMan.getText("ms26"), null);
                // Index 1 stands for fetchAll and 2 for fetchNewOnly, with 0 for neither. If both
                // flags are set, fetchAll wins.
                if (fetchAll) modeGroup.setSelectedIndex(1, true);
                else if (fetchNewOnly) modeGroup.setSelectedIndex(2, true);
                else modeGroup.setSelectedIndex(0, true);
                editForm.append(new TextField(MailMan.getText("ms27"), Integer.toString(fetchPercent), 10, TextField.NUMERIC));
                editForm.append(optionGroup = new ChoiceGroup(MailMan.getText("ms28"), Choice.MULTIPLE));
                optionGroup.insert(0, MailMan.getText("ms29"), null);
                optionGroup.setSelectedIndex(0, sound);
                // Appending a String adds a StringItem, which takes a position. The number fields
                // therefore sit at indexes 1, 4, 7 and 10.
                editForm.append(MailMan.getText("ms30"));
                editForm.append(new TextField("", Integer.toString(sizeLimit), 10, TextField.NUMERIC));
                editForm.append(applyLayout(new StringItem(null, MailMan.getText("ms31"))));
                editForm.append(MailMan.getText("ms32"));
                editForm.append(new TextField("", Integer.toString(partialLimit), 10, TextField.NUMERIC));
                editForm.append(applyLayout(new StringItem(null, MailMan.getText("ms33"))));
                editForm.append(MailMan.getText("ms34"));
                editForm.append(applyLayout(new TextField("", Integer.toString(pollInterval), 10, TextField.NUMERIC)));
                editForm.append(MailMan.getText("ms35"));
                break;
                
            case 4: // signature
                editForm = new Form(MailMan.getText("ms04"));
                editForm.append(optionGroup = new ChoiceGroup(MailMan.getText("ms36"), Choice.MULTIPLE));
                optionGroup.insert(0, MailMan.getText("ms37"), null);
                optionGroup.setSelectedIndex(0, useSignature);
                editForm.append(new TextField(MailMan.getText("ms38"), Integer.toString(maxLength), 10, TextField.NUMERIC));
                // This label is item 2, so the replyDelay field is read back from index 3.
                editForm.append(MailMan.getText("ms39"));
                editForm.append(new TextField(MailMan.getText("ms40"), Long.toString(replyDelay), 10, TextField.NUMERIC));
                break;
                
            default:
                return;
            }
            
            // Encodes the section in the priority. For example, synchronization at index 3 gets
            // 13, and the priority 13 branch reads the form.
            editForm.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, i + 10));
            display.setCurrent(editForm);
            // The listener is set on the form so its Back returns here.
            editForm.setCommandListener(this);
            return;
        }
        
        // When a check fails, no later branch matches priority, so show() is not called and
        // control reaches MailMan.handleCommand(null). The values just read stay in the working
        // fields.
        try
        {
            if (priority == 10) // identity attributes
            {
                userName = ((TextField) editForm.get(0)).getString().trim();
                emailAddress = ((TextField) editForm.get(1)).getString().trim();
                replyTo = ((TextField) editForm.get(2)).getString().trim();
            
                // Only the e-mail address is required. The name and reply-to may be empty.
                if ((emailAddress.length() > 0) && MailMan.isValidEmail(emailAddress))
                {
                    show();
                    return;
                }
            }
            else if (priority == 11) // incoming attributes
            {
                serverHost = ((TextField) editForm.get(0)).getString().trim();
                loginName = ((TextField) editForm.get(1)).getString().trim();
                password = ((TextField) editForm.get(2)).getString().trim();
                serverPort = Integer.parseInt(((TextField) editForm.get(3)).getString());
                useSsl = ((ChoiceGroup) editForm.get(4)).isSelected(0);
                serverTimeout = Integer.parseInt(((TextField) editForm.get(5)).getString());
                keepCopy = ((ChoiceGroup) editForm.get(6)).isSelected(0);
            
                // serverHost and loginName may be empty. A password and a positive port and
                // timeout are required.
                if ((password.length() > 0) && (serverPort > 0) && (serverTimeout > 0))
                {
                    show();
                    return;
                }
            }
            else if (priority == 12) // outgoing attributes
            {
                smtpHost = ((TextField) editForm.get(0)).getString().trim();
                smtpPort = Integer.parseInt(((TextField) editForm.get(1)).getString());
                smtpUseSsl = ((ChoiceGroup) editForm.get(2)).isSelected(0);
                smtpTimeout = Integer.parseInt(((TextField) editForm.get(3)).getString());
                // getSelectedIndex returns -1 when no choice is selected, which the authMode >= 0
                // check rejects.
                authMode = ((ChoiceGroup) editForm.get(4)).getSelectedIndex();
                smtpUser = ((TextField) editForm.get(5)).getString().trim();
                smtpPassword = ((TextField) editForm.get(6)).getString().trim();
            
                if ((smtpHost.length() > 0) && (smtpPort > 0) && (smtpTimeout > 0) && (authMode >= 0))
                {
                    show();
                    return;
                }
            }
            else if (priority == 13) // sync attributes
            {
                // Both values come from one exclusive group, so at most one of them ends up true.
                fetchAll = ((ChoiceGroup) editForm.get(0)).isSelected(1);
                fetchNewOnly = ((ChoiceGroup) editForm.get(0)).isSelected(2);
            
                fetchPercent = Integer.parseInt(((TextField) editForm.get(1)).getString());
                sound = ((ChoiceGroup) editForm.get(2)).isSelected(0);
                sizeLimit = Integer.parseInt(((TextField) editForm.get(4)).getString());
                partialLimit = Integer.parseInt(((TextField) editForm.get(7)).getString());
                pollInterval = Integer.parseInt(((TextField) editForm.get(10)).getString());
            
                // The value is clamped to 0 to 100, so 150 is stored as 100.
                if (fetchPercent < 0) fetchPercent = 0;
                else if (fetchPercent > 100) fetchPercent = 100;
            
                // For example, sizeLimit 500 with partialLimit 2000 becomes 1300 and 1300.
                if (sizeLimit < 1300) sizeLimit = 1300;
                if (partialLimit > sizeLimit) partialLimit = sizeLimit;
            
                // Without bit value 2, Back just returns to the list. With it, the branch falls
                // through as priority 1 and saves at once.
                if ((flags & 2) == 0)
                {
                    show();
                    return;
                }
            
                priority = 1;
            }
            else if (priority == 14) // signature attributes
            {
                useSignature = ((ChoiceGroup) editForm.get(0)).isSelected(0);
                maxLength = Integer.parseInt(((TextField) editForm.get(1)).getString());
                replyDelay = Long.parseLong(((TextField) editForm.get(3)).getString());
            
                // maxLength is clamped to 0 to 10000, while replyDelay is kept as entered.
                if (maxLength < 0) maxLength = 0;
                else if (maxLength > 10000) maxLength = 10000;
            
                show();
                return;
            }
        }
        catch (NumberFormatException e)
        {
            // A number field left empty or holding no number fails like a check: priority still
            // names the form, which matches no later branch.
        }
        
        if (priority == 1) // save the edited values into the account
        {
            // The creation time is stamped only on the first save, while it is still 0.
            if (account.createdTime == 0) account.createdTime = System.currentTimeMillis();
            
            account.userName = userName;
            account.emailAddress = emailAddress;
            account.serverHost = serverHost;
            account.loginName = loginName;
            account.password = password;
            account.serverPort = serverPort;
            account.smtpHost = smtpHost;
            account.smtpPort = smtpPort;
            account.authMode = authMode;
            account.smtpUser = smtpUser;
            account.smtpPassword = smtpPassword;
            account.fetchAll = fetchAll;
            account.sound = sound;
            account.sizeLimit = sizeLimit;
            account.partialLimit = partialLimit;
            account.replyTo = replyTo;
            // The bit is cleared, then set from keepCopy, so the other bits of status are left as
            // they were.
            account.status &= ~0x100;
            if (keepCopy) account.status |= 0x100;
            account.maxLength = maxLength;
            account.pollInterval = pollInterval;
            account.useSignature = useSignature;
            account.serverTimeout = serverTimeout;
            account.smtpTimeout = smtpTimeout;
            account.useSsl = useSsl;
            account.smtpUseSsl = smtpUseSsl;
            account.fetchPercent = fetchPercent;
            account.fetchNewOnly = fetchNewOnly;
            account.sortKey = replyDelay;
            
            // With bit value 2, the session is finished instead of the listener being told.
            if ((flags & 2) != 0)
            {
                session.finish(0);
                account = null;
                return;
            }
            
            // The listener receives the original index with the updated account and then takes the
            // screen back.
            listener.onResult(accountIndex, account);
            listener.show();
            account = null;
            return;
        }
        
        if (priority == 100) // leaving the list: ask for confirmation if anything was changed
        {
            // An account whose sortKey exceeds 1000 always counts as changed here, because
            // replyDelay was reduced modulo 1000 in the constructor.
            if (!account.userName.equals(userName)
                    || !account.emailAddress.equals(emailAddress)
                    || !account.serverHost.equals(serverHost)
                    || !account.loginName.equals(loginName)
                    || !account.password.equals(password)
                    || account.serverPort != serverPort
                    || !account.smtpHost.equals(smtpHost)
                    || account.smtpPort != smtpPort
                    || account.authMode != authMode
                    || !account.smtpUser.equals(smtpUser)
                    || !account.smtpPassword.equals(smtpPassword)
                    || account.fetchAll != fetchAll
                    || account.sound != sound
                    || account.sizeLimit != sizeLimit
                    || account.partialLimit != partialLimit
                    || !account.replyTo.equals(replyTo)
                    || account.maxLength != maxLength
                    || account.pollInterval != pollInterval
                    || account.useSignature != useSignature
                    || account.serverTimeout != serverTimeout
                    || account.smtpTimeout != smtpTimeout
                    || account.useSsl != useSsl
                    || account.smtpUseSsl != smtpUseSsl
                    || account.sortKey != replyDelay
                    || account.fetchPercent != fetchPercent
                    || account.fetchNewOnly != fetchNewOnly
                    || keepCopy != ((account.status & 0x100) != 0))
            {
                // The two numbers passed here are the priorities handled below: 101 leaves without
                // saving and 20 returns to the list.
                MailMan.confirm(this, null, 101, 20);
                return;
            }
            // When nothing changed, the editor leaves without asking.
            priority = 101;
        }
        
        if (priority == 20)
        {
            show();
            return;
        }
        
        if (priority == 101) // leave without saving
        {
            if ((flags & 2) != 0)
            {
                session.finish(0);
                account = null;
                return;
            }
            
            listener.show();
            account = null;
            return;
        }
        
        // Any other priority ends here as well.
        MailMan.handleCommand(null);
    }
    
    /**
     * Registers the class with MultiME when it loads.
     */
    static
    {
        MultiME.classLoaded("du");
    }
    
    /**
     * Repeats the static initializer's registration.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("du");
    }
    
    /**
     * There is nothing to reset, since the class has no static fields.
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}
