package com.dorrotro.android.client.utils;

import com.dorrotro.android.client.core.DefaultUserSelectionUI;

/**
 * Base class for creating instances of UserSelectionUI implementations.
 * Allow to override the default instance creation.
 */
public abstract class UserSelectionUIFactory{
    private static UserSelectionUIFactory instance;

    public static void setInstance(UserSelectionUIFactory factory){
        synchronized (UserSelectionUIFactory.class) {
            instance = factory;
        }
    }

    public static UserSelectionUIFactory getInstance(){
        if(instance == null)
            setInstance(new UserSelectionUIFactory() {
                @Override
                public UserSelectionUI createUserSelectionUIInstance() {
                    return new DefaultUserSelectionUI();
                }
            });

        return instance;
    }

    /**
     * @return an instance of implementation of the UserSelectionUI class.
     */
    public abstract UserSelectionUI createUserSelectionUIInstance();
}
