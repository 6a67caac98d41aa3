package com.galvanix.accesscontrol.modules.registration.utils;

/**
 * An estate from the estate directory: its name, shown in the suggestions, and the address its
 * registration requests go to.
 */
public class EstateSupportContract {

    public String clientName;
    public String registrationEmail;

    public EstateSupportContract(String clientName, String registrationEmail) {
        this.clientName = clientName;
        this.registrationEmail = registrationEmail;
    }

    @Override
    public String toString() {
        return clientName;
    }
}
