/*
 * Holds a named profile: an ordered rule list and a list of child profiles, linked to its parent.
 * load reads a profile file and hands it to ProfileCompiler. findProfile searches only the direct
 * children and findConstruct searches only the rules; both do a linear search by name and return
 * the first match or null.
 */
package archive;

import arc.file.matching.parser.ExSyntaxError;
import arc.file.matching.parser.ProfileCompiler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Vector;

/**
 * A named set of rules, tried in order, with the child profiles its rules can switch to.
 */
public final class Profile
{
    public String name;
    public Profile parent;
    public List childProfiles;
    public List rules;

    public Profile(String name, Profile parent, Vector childProfiles, Vector rules)
    {
        this.name = name;
        this.parent = parent;
        this.childProfiles = childProfiles;
        this.rules = rules;
    }

    public Profile(String name, Profile parent, ProfileConstruct singleRule)
    {
        // Starts with empty lists so the single rule can be added; childProfiles stays empty.
        this(name, parent, new Vector(), new Vector());
        this.rules.add(singleRule);
    }

    /**
     * Compiles the profile held in the given file.
     */
    public static Profile load(File file) throws IOException, ExSyntaxError
    {
        Reader reader = new FileReader(file);
        try
        {
            return ProfileCompiler.compile(reader);
        }
        finally
        {
            // Closes the reader even when compile throws ExSyntaxError.
            reader.close();
        }
    }

    public final Profile findProfile(String name)
    {
        for (int n = 0; n < this.childProfiles.size(); n++)
        {
            Profile p = (Profile)this.childProfiles.get(n);
            if (p.name.equals(name))
            {
                return p;
            }
        }
        return null;
    }

    public final ProfileConstruct findConstruct(String name)
    {
        for (int n = 0; n < this.rules.size(); n++)
        {
            ProfileConstruct c = (ProfileConstruct)this.rules.get(n);
            // Calls equals on the argument, so a rule with a null name simply does not match,
            // while a null argument throws NullPointerException.
            if (name.equals(c.name))
            {
                return c;
            }
        }
        return null;
    }
}
