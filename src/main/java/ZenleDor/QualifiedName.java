/*
 * Parses text of the form user@domain/entity into its parts. It fills in the given default domain
 * or entity when a part is missing, and builds accountKey and fullPath from the pieces. Equality
 * and hashing use only accountKey, ignoring case, so two names for different entities of the same
 * account are equal. Every constructor goes through parse, which starts with reset.
 */
package ZenleDor;

class QualifiedName
{
    QualifiedName(String text)
    {
        parse(text, "", "");
    }
    
    QualifiedName(String text, String defaultDomain)
    {
        parse(text, defaultDomain, "");
    }
    
    QualifiedName(String text, String defaultDomain, String defaultEntity)
    {
        parse(text, defaultDomain, defaultEntity);
    }
    
    public void reset()
    {
        entityName = "";
        domainName = "";
        userName = "";
        fullPath = "";
        accountKey = "";
    }
    
    public void parse(String text, String defaultDomain, String defaultEntity)
    {
        reset();
        // The first "/" splits the text, so "u@d/a/b" gives entity "a/b". Without a slash, the
        // whole text is the user part and the default entity is used.
        int i = text.indexOf("/");
        if (i >= 0)
        {
            entityName = text.substring(i + 1);
            userName = text.substring(0, i);
        }
        else
        {
            entityName = defaultEntity;
            userName = text;
        }
        // The first "@" in the user part separates user from domain. Without one, the default
        // domain is used.
        i = userName.indexOf("@");
        if (i >= 0)
        {
            domainName = userName.substring(i + 1);
            userName = userName.substring(0, i);
        }
        else
        {
            domainName = defaultDomain;
        }
        // Empty parts are left out of the key. For example, "u@d" gives "u@d", "@d" gives "d", and
        // "u" with no default domain gives "u".
        if (userName.length() == 0)
        {
            accountKey = domainName;
        }
        else if (domainName.length() == 0)
        {
            accountKey = userName;
        }
        else
        {
            accountKey = userName + "@" + domainName;
        }
        // The entity is appended only when it is non-empty, so "u@d/x" gives fullPath "u@d/x".
        if (entityName.length() == 0)
        {
            fullPath = accountKey;
        }
        else
        {
            fullPath = accountKey + "/" + entityName;
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof QualifiedName)
        {
            return accountKey.equalsIgnoreCase(((QualifiedName)obj).accountKey);
        }
        else if (obj instanceof String)
        {
            // A String is compared directly against accountKey, also ignoring case.
            return accountKey.equalsIgnoreCase((String)obj);
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // The key is lowercased so names that are equal ignoring case produce the same hash.
        return accountKey.toLowerCase().hashCode();
    }
    
    String accountKey = "";
    String fullPath = "";
    String userName = "";
    String domainName = "";
    String entityName = "";
}
