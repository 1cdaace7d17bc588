package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A service plan of the merchant, from the task configuration; tasks name it by id.
 */
@Keep
public class ServicePlan {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;

    public ServicePlan(long id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    @Override
    public String toString() {
        return "ServicePlan{id=" + id + ", name='" + name + "'}";
    }
}
