package ai.evroza.videochat;

public class WeatherPayload {
}
