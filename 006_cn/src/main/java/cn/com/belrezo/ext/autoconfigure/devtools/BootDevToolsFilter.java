/*
 * Serves the two /devtools paths and answers each with a JSON status, while every other request
 * continues down the chain. The constructor decides once whether hot restart is possible and keeps
 * the reason if it is not. A restart request fetches the changed files from the container. If
 * there is something to do, it marks a restart as in progress, replies, then hands the files back
 * to the container's requestRestart. The isHotRestarting flag is shared across request threads, so
 * later check and restart calls report the restart in progress.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.duiba.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * 处理 /devtools/check 与 /devtools/restart 请求，用于开发时热重启
 */
public class BootDevToolsFilter implements Filter{
    /**
     * Set only in the constructor and copied into every JSON reply.
     */
    private boolean canHotRestart = false;
    private String errorMsg;
    /**
     * Volatile so that a value set by the thread handling a restart request is seen by threads
     * serving later requests.
     */
    private volatile boolean isHotRestarting=false;

    private ApplicationContext applicationContext;
    private ClassPathChangedFilesContainer classPathChangedFilesContainer;


    /**
     * The checks run in order and the first match wins, so an app run as a nested jar with restart
     * disabled reports only the jar message.
     */
    public BootDevToolsFilter(ApplicationContext applicationContext, ClassPathChangedFilesContainer classPathChangedFilesContainer){
        this.applicationContext = applicationContext;
        this.classPathChangedFilesContainer = classPathChangedFilesContainer;
        Environment environment = applicationContext.getEnvironment();
        if(SpringBootUtils.isJarInJarMode()){
            this.errorMsg = "检测到你的应用在java -jar模式下运行，该模式无法使用热重启功能，如需使用热重启，请在IDEA、Eclipse等IDE中直接运行";
        }else if("false".equals(environment.getProperty("spring.devtools.restart.enabled"))){
            this.errorMsg = "检测到你的应用配置了spring.devtools.restart.enabled=false，这表示禁用了开发时热重启功能；如需使用热重启，请移除该配置。（你可以放心移除该配置，这个配置只影响开发环境）";
        }else if (isDevToolsNotInClassPath() || classPathChangedFilesContainer==null){
            this.errorMsg = "没有检测到spring-boot-devtools依赖(热重启依赖于之)，请检查您是否升级到了最新的Acme spring-boot-ext依赖，或者您是否排除了该依赖。";
        }else{
            this.canHotRestart=true;
        }
    }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = RequestUtils.getRequestPath(request);
        if(uri.equals("/devtools/check")){
            if(!this.canHotRestart){
                error(this.errorMsg,response);
            }else if(this.isHotRestarting){
                error("正在热重启中,请稍候...",response);
            }else{
                error("检测到当前应用支持热重启, 如需要热重启，请点击下面的按钮",response);
            }
        }else if(uri.equals("/devtools/restart")){
            if(!this.canHotRestart){
                error(this.errorMsg,response);
                return;
            }else if(this.isHotRestarting){
                error("正在热重启中,请稍候...",response);
                return;
            }
            // Taken before the empty check, so the set is obtained even when the request is then
            // refused as having no changes.
            Set<?> changedFilesSet = classPathChangedFilesContainer.getChangedFilesAndClear();
            URL[] scanUrls = Restarter.getInstance().getInitialUrls();
            // Refuses only when nothing changed and the restarter reports initial URLs; with no
            // initial URLs, the restart proceeds even on an empty set.
            if(changedFilesSet.isEmpty() && !ArrayUtils.isEmpty(scanUrls)){
                error("<span style='font-size:20px;'>没有类发生变动，不需要热重启</span><br/>(如果你修改了java代码，在IDEA中需要先手动点击菜单【Build -> Build Project】触发编译代码;<br/>在Eclipse中则只需保存代码即可自动触发编译代码;<br/>代码编译完成后再到这里重启)",response);
                return;
            }
            // Set before the reply is written, so this response already carries
            // hotRestarting=true, and a concurrent check sees the restart as in progress.
            this.isHotRestarting=true;
            error("成功请求热重启，开始执行，请关注IDE控制台。",response);
            classPathChangedFilesContainer.requestRestart(changedFilesSet);
        }else{
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Used for every reply, including the positive ones: success is always the string "true", the
     * current flags are included, and the writer is closed so nothing later can append.
     */
    public void error(String message, HttpServletResponse response) throws IOException {
        JSONObject json = new JSONObject();
        json.fluentPut("success","true").fluentPut("canHotRestart",canHotRestart).fluentPut("hotRestarting",isHotRestarting).fluentPut("message",message);
        response.setContentType("application/json;charset=UTF8");
        response.getWriter().write(json.toString());
        response.getWriter().flush();
        response.getWriter().close();
    }

    @Override
    public void destroy() {
    }


    /**
     * Probes by name, so a missing devtools jar yields true instead of failing when this class
     * loads.
     */
    private boolean isDevToolsNotInClassPath(){
        try {
            Class.forName("org.springframework.boot.devtools.restart.classloader.RestartClassLoader");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
