package ai.evroza.videochat;

public class PhotoPicker {
}
