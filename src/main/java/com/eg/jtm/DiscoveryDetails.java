package com.eg.jtm;

final public class DiscoveryDetails {

    private boolean dockerContainer = false;
    private boolean crioContainer = false;
    private boolean kubernetesPOD = false;
    private String pid = null;
    private String hostName = null;
    private String containerName = null;

    DiscoveryDetails() {

        //Initialize class variables

        pid = "";
        hostName = "";
        containerName = "NONE";
    }

    /**
     * @param pid Process ID to set
     */
    void setProcessID(String pid) {
        this.pid = pid;
    }

    /**
     * @return Process ID in string
     */
    String getProcessID() {
        return pid;
    }

    /**
     * @param hostName Host Name to set
     */
    void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * @return Host Name in string
     */
    String getHostName() {
        return hostName;
    }

    /**
     * @param name Container Name to set
     */
    void setContainerName(String name) {
        this.containerName = name;
    }

    /**
     * @return Container Name in string
     */
    String getContainerName() {
        return containerName;
    }

    /**
     * @return true if container type is Docker container
     */
    boolean isDockerContainer() {
        return dockerContainer;
    }

    /**
     * @return true if container type is cri-o container
     */
    boolean isCrioContainer() {
        return crioContainer;
    }

    /**
     * @return true if container type is POD container
     */
    boolean isKubernetesPOD() {
        return kubernetesPOD;
    }

    /**
     * @param isDockerContainer true if this is a standalone docker container
     */
    void setStandaloneDockerContainer(boolean isDockerContainer) {
        this.dockerContainer = isDockerContainer;
    }

    /**
     * @param isCrioContainer true if this is a cri-o container
     */
    void setCrioContainer(boolean isCrioContainer) {
        this.crioContainer = isCrioContainer;
    }

    /**
     * @param kubernetesPOD true if this is a kubernetes POD container
     */
    void setKubernetesPODContainer(boolean kubernetesPOD) {
        this.kubernetesPOD = kubernetesPOD;
    }
}
