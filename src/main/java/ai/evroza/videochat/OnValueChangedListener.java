package ai.evroza.videochat;

public interface OnValueChangedListener {
    public void onChanged(boolean result);
}
