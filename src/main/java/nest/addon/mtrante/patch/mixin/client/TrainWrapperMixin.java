/*
 * Adds script-callable methods to the scripted train wrapper through TrainWrapperExtension; the
 * ext$ prefix maps each method onto the interface method of the same name. Setters and requests
 * only send a message through SharedDataSender, keyed by train id, and apply nothing locally.
 * Replies are read later from ResponseProcess.allDataMap under the key id_requestType, so a script
 * sends a request and then polls. Coupling mode is read directly from the locally held
 * TrainStateClass map.
 */
package nest.addon.mtrante.patch.mixin.client;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;

import java.util.Objects;

import nest.addon.mtrante.patch.ResponseProcess;
import nest.addon.mtrante.patch.SharedDataSender;
import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.TrainWrapperExtension;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Implements;
import org.spongepowered.asm.mixin.Interface;
import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(TrainWrapper.class)
@Implements(
        @Interface(
                iface = TrainWrapperExtension.class,  // 接口
                prefix = "ext$"
        )
)
public class TrainWrapperMixin {

    /**
     * 补丁
     *      通过 SharedDataSender 在客户端与服务器之间传递列车脚本的操作请求
     */

    // 以下为提供给JavaScript访问的Java方法

    // 设置列车速度
    public void ext$setSpeed(long id, float speed) {
        SharedDataSender.send("speed", id, speed);
    }

    // 设置列车加速度
    public void ext$setAcceleration(long id, float acceleration) {
        SharedDataSender.send("accel", id, acceleration);
    }

    // 设置列车 railSpeed
    public void ext$setRailSpeed(long id, float railSpeed) {
        SharedDataSender.send("railSpeed", id, railSpeed);
    }

    // 向服务器请求 getBlockDistance 数据
    public void ext$getBlockDistance(long id) {
        SharedDataSender.sendRequest("getBlockDistance", id);
    }

    /**
     * The three overloads differ only in payload: none, a long boxed to Long, or a string.
     */
    public void ext$sendRequestToServer(long id, String requestType) {
        SharedDataSender.sendRequest(requestType, id);
    }

    public void ext$sendRequestToServer(long id, String requestType, long message) {
        SharedDataSender.sendRequest(requestType, id, Long.valueOf(message));
    }

    public void ext$sendRequestToServer(long id, String requestType, String message) {
        SharedDataSender.sendRequest(requestType, id, message);
    }

    public Object ext$getServerResponse(long id, String requestType) {
        // Returns null until a reply has been stored; train 42 with type getBlockDistance looks up
        // 42_getBlockDistance.
        if (ResponseProcess.allDataMap.containsKey(Objects.toString(id) + "_" + requestType)) {
            return ResponseProcess.allDataMap.get(Objects.toString(id) + "_" + requestType);
        } else {
            return null;
        }
    }

    // 请求服务器执行脚本
    public void ext$runServerScript(long id, String script) {
        SharedDataSender.sendRequest("executeScript", id, script);
    }

    // 设置编组模式
    public void ext$setLinkingMode(long id, long mode) {
        // Sent only as a request; the local couplingMode map read by getLinkingMode and TrainMixin
        // is not changed here.
        SharedDataSender.sendRequest("setCouplingMode", id, Long.valueOf(mode));
    }

    // 获取编组模式，不存在时为 0
    public Long ext$getLinkingMode(long id) {
        // An unknown train reports 0, the same value TrainMixin stores for both trains after a
        // coupling match.
        return TrainStateClass.couplingMode.getOrDefault(id, 0L);
    }

    // 请求解除编组
    public void ext$Unlinking(long id) {
        // The request type sent is Untangling; the receiving side must match that exact string.
        SharedDataSender.sendRequest("Untangling", id);
    }

}
